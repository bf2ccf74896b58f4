/*
 * Reads the JSON bodies of a login request and of a token-and-password request into case classes,
 * with no optional field.
 */
package domain
import play.api.libs.functional.syntax._
import play.api.libs.json._
import play.api.libs.json.Reads._

case class LoginInput (login: String)
object LoginInput {
    implicit val reads: Reads[LoginInput] = for {
      // A missing or non-string "login" field makes the whole read fail.
      login <- (JsPath \ "login").read[String]
    } yield LoginInput(login)
}

case class PasswordInput (token: String, password: String)
object PasswordInput {
    /**
     * Both fields must be strings; one bad field fails the read.
     */
    implicit val reads: Reads[PasswordInput] = (
      (JsPath \ "token").read[String] and
      (JsPath \ "password").read[String]
    )(PasswordInput.apply _)
}
