package dao

import javax.inject.Inject

import anorm.SqlParser._
import anorm._
import model.User
import play.api.db._

class AnormUserDao @Inject()(database: Database) extends UserDao {

  override def find(login:String): Option[User] = database.withConnection { implicit connection =>
    SQL"select * from utilisateurs where login = $login"
      .as(User.parser.singleOpt)
  }

  /**
    * recuperer le token du user
    * login unique
    */
  override def getToken(login:String) = database.withConnection { implicit connection =>
        SQL"select token from utilisateurs where login = $login"
          .as(get[Option[String]]("token").singleOpt).flatten.getOrElse("")
  }

  /**
    * Permet l'authentification.
    * login/password correspondent : retour user
    * sinon None
    */
  override def auth(login:String, password:String): Option[User] = database.withConnection { implicit connection =>
    SQL"select * from utilisateurs where login = $login and password=$password"
      .as(User.parser.singleOpt)
  }

  /**
    * Mise a jour du token du user
    */
  override def update(token:String, login:String): Unit = database.withConnection { implicit connection =>
    SQL"UPDATE utilisateurs set token=$token where login=$login"
      .executeUpdate()
  }

  /**
    * Permet la deconnexion
    */
  override def logout(token:String): Int = database.withConnection { implicit connection =>
    SQL"UPDATE utilisateurs set token=null where token=$token"
      .executeUpdate()
  }

  override def logoutByLogin(login:String): Int = database.withConnection { implicit connection =>
    SQL"UPDATE utilisateurs set token=null where login=$login"
      .executeUpdate()
  }

  override def resetPassword(login:String, token:Option[String]): Unit = database.withConnection { implicit connection =>
    SQL"UPDATE utilisateurs set resetpassword=$token where login=$login".executeUpdate()
  }

  override def findByReset(token:String) = database.withConnection { implicit connection =>
    SQL"select * from utilisateurs where resetpassword=$token".as(User.parser.singleOpt)
  }

  /**
    * permet de mettre a jour le mot de passe (mot de passe oublie)
    * reinitialisation du token associe
    */
  override def updatePassword(login:String, password:String): Unit = database.withConnection { implicit connection =>
    SQL"""UPDATE utilisateurs SET password=$password, resetpassword=null, datemaj=now() WHERE login=$login;""".executeUpdate()
  }

  /**
    * Gestion essai de mots de passe
    */
  override def incrementConnexionAttempt(login:String):Unit = database.withConnection {implicit connection =>
    SQL"UPDATE utilisateurs set nbessaisconnexion=coalesce(nbessaisconnexion, 0) + 1 where login=$login".executeUpdate()
  }

  /**
    * Reinitialiser le nombre de tentatives a 0
    */
  override def resetConnexionAttempts(login:String):Unit = database.withConnection { implicit connection =>
    SQL"UPDATE utilisateurs set nbessaisconnexion=0 where login=$login".executeUpdate()
  }

  /**
    * Parametres : nb maximum de tentatives autorisees
    */
  override def getMaximumConnexionAttempts(): Int = database.withConnection {implicit connection =>
    SQL"select valeur from parametres where identifiant = 'maximumNumberTry'".as(scalar[String].singleOpt).getOrElse("5").toInt
  }

}
