package dao

import com.google.inject.ImplementedBy
import model.User

/**
 * Guice uses AnormUserDao when no module binds UserDao itself. An explicit module binding takes
 * precedence over this annotation. Methods declared here without a result type, such as update,
 * resetPassword and resetConnexionAttempts, are Unit in Scala 2, so callers get no row count from
 * them.
 */
@ImplementedBy(classOf[AnormUserDao])
trait UserDao {

  /**
    * Return an User
    *
    * @param login
    * @return
    */
  def find(login: String): Option[User]

  /**
    * Authenticate an User
    *
    * @param login The login
    * @param password The password of the user
    * @return
    */
  def auth(login: String, password: String): Option[User]

  /**
    * Update the session variable of the user
    *
    * @param token The token of the user (Id session)
    * @param login The login of the user
    */
  def update(token: String, login: String)

  /**
    * Get the session variable of the user
    * @param login The login of the user
    *
    * @return
    */
  def getToken(login:String): String

  /**
    * Delete information concerning the session
    *
    * @param token The session id
    */
  def logout(token:String): Int

  /** *
    *
    * @param login The login of the user
    */
  def logoutByLogin(login: String): Int

  /**
    * Send the resetPassword Key the the row resetPassword
    *
    * @param login The login of the user
    * @param token The key for the user
    */
  def resetPassword(login: String, token: Option[String])

  /**
    * Return the login of the user whose security key was requested
    *
    * @param token The key for the user
    * @return
    */
  def findByReset(token : String): Option[User]

  /**
    * Update the user's password
    * @param login The user's login
    * @param password The user's new password
    */
  def updatePassword(login: String, password: String) : Unit

  /**
    * Increment number of connexions attempt
    * @param login Login user
    */
  def incrementConnexionAttempt(login: String): Unit

  /**
    * Reset numbers of connexions attempts
    * @param login Login user
    */
  def resetConnexionAttempts(login:String)

  /**
    * Get maximum connexion attempts before ban
    * @return
    */
  def getMaximumConnexionAttempts(): Int

}
