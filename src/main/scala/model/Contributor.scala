/*
 * Two contributor records with Play JSON converters. Contributors can also be built from an XML
 * node, where the code's scheme attribute decides whether that code becomes the SIRET or the
 * SANDRE value.
 */
package model

import scala.xml.Node

import play.api.libs.json.Reads
import play.api.libs.json.Writes
import play.api.libs.json.JsPath
import play.api.libs.functional.syntax.toFunctionalBuilderOps
import scala.language.postfixOps
import play.api.libs.functional.syntax.unlift

case class Contributor(id: Int, name: Option[String])

object Contributor {
  /**
   * The id is required, while a missing or null name reads as None.
   */
  implicit val reads: Reads[Contributor] = (
    (JsPath \ "id").read[Int] and
    (JsPath \ "name").readNullable[String]
  )(Contributor.apply _)
  
  implicit val writes: Writes[Contributor] = (
    (JsPath \ "id").write[Int] and
    (JsPath \ "name").writeNullable[String]
  )(unlift(Contributor.unapply _))
}

 
case class Contributors(id : Int, name : String, siret: Option[String],  sandre : Option[String])

object Contributors {

  /**
   * Only siret and sandre may be absent or null, and then they read as None.
   */
  implicit val readContributor : Reads[Contributors] = (
    (JsPath \ "id").read[Int] and
    (JsPath \ "name").read[String] and
    (JsPath \ "siret").readNullable[String] and
    (JsPath \ "sandre").readNullable[String]
     
  )(Contributors.apply _)
  
  // The id is not written
  implicit val writeContributor : Writes[Contributors]  = (
    (JsPath \ "name").write[String] and
    (JsPath \ "siret").writeNullable[String] and
    (JsPath \ "sandre").writeNullable[String]
  )((c: Contributors) => (c.name, c.siret, c.sandre))

  /**
   * Exactly one of siret and sandre is filled, with the CdIntervenant text.
   */
  def parseAdes(xml: Node) : Contributors = {
    val cdIntervenant = xml \ "CdIntervenant"

    // Any scheme other than SANDRE or SIRET raises a MatchError.
    val siretSandre = (cdIntervenant \ "@schemeAgencyID" text) match {
      case "SANDRE" => (None, Some(cdIntervenant.text))
      case "SIRET" => (Some(cdIntervenant.text), None)
    }
    
    // The id is fixed at 0.
    Contributors(0, (xml \ "NomIntervenant").text, siretSandre._1, siretSandre._2)
  }

}
