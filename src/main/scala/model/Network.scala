package model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.functional.syntax._
import play.api.libs.json._

import scala.xml.NodeSeq

/**
  * The network which owns one or more stations
  *
  * @param id         identifier of the network
  * @param name       name of the network
  * @param mnemonic   mnemonic which is a short code used to identify a network. XXX: mandatory ?
  * @param sandreCode sandre code of the network
  */
case class Network(
                    id: Int,
                    name: Option[String],
                    mnemonic: Option[String],
                    sandreCode: Option[String]
                  )

object Network {

  def parseAdes(xml: NodeSeq): Seq[Network] =
    xml.map(network => {
      val sandre = (network \ "DispositifCollecte" \ "CodeSandreRdd").text
      // No identifier is read from the XML, so id is 0. The SANDRE code fills both mnemonic and
      // sandreCode, and both fields are always Some, even when the element is absent.
      Network(0, Some((network \ "DispositifCollecte" \ "NomRdd").text), Some(sandre), Some(sandre))
    })

  /**
   * Reads the id field as a Double, although Network.id is an Int.
   */
  val stationNetworksReads: Reads[Double] = (JsPath \ "id").read[Double]

  implicit val parser: RowParser[Network] = {
    get[Int]("codereseau") ~
      get[Option[String]]("libelle") ~
      get[Option[String]]("mnemonique") ~
      get[Option[String]]("codesandre") map {
      case id ~ name ~ mnemonic ~ sandreCode =>
        Network(id, name, mnemonic, sandreCode)
    }
  }

  implicit val networkWrites: Writes[Network] = (
    (JsPath \ "id").write[Int] and
      (JsPath \ "name").writeNullable[String] and
      (JsPath \ "mnemonic").writeNullable[String] and
      (JsPath \ "sandreCode").writeNullable[String]
    ) (unlift(Network.unapply))

}
