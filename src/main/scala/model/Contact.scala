package model

import play.api.libs.json.{Json, Reads}

/**
	* The contact of a user, as the referential service gives it
	* @param name The name of the contact
	* @param email The email of the contact
	*/
case class Contact(
	val name: String,
	val email: Option[String]
)

object Contact {
	implicit val reads: Reads[Contact] = Json.reads[Contact]
}
