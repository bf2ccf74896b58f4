package model

import anorm.SqlParser._
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/**
	* The User Model
	* @param login The login of the user
	* @param password The password of the user
	* @param token The session id of the user
	* @param contactCode The contact code associated to the user
	* @param startDate The allowed begining date to access to the site
	* @param endDate The allowed ending date to access to the site
	* @param resetPassword The key to authorize the update of password
	* @param connexionAttempts The number of connexion attempts
	*/
case class User(
	val login: String,
	val password: String,
	val token: Option[String],
	val contactCode: Option[Double],
	val startDate : Option[DateTime] = None,
	val endDate : Option[DateTime] = None,
	val resetPassword : Option[String] = None,
	val connexionAttempts : Option[Int] = None
)

object User {
	implicit val parser: RowParser[User] =
		// Column names must match the query's result columns. NULL in an Option column becomes
		// None, but NULL in login or password makes the row fail to parse.
		get[String]("login") ~
		get[String]("password") ~
		get[Option[String]]("token") ~
    	get[Option[Double]]("codecontact") ~
    	get[Option[DateTime]]("datedebut") ~
    	get[Option[DateTime]]("datefin") ~
		get[Option[String]]("resetpassword") ~
		get[Option[Int]]("nbessaisconnexion") map {
		// The pattern order must follow the parser chain exactly, because the ~ pairs are
		// positional, not named.
		case login ~ password ~ token ~ contactCode ~ startDate ~ endDate ~ resetPassword ~ connexionAttempts =>
			User(login, password, token, contactCode, startDate, endDate, resetPassword, connexionAttempts)
	}

}
