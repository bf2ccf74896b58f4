package oasis.model

import play.api.libs.json._

/**
 * The declarations and the file type (csv, xlsx or xlsm) of an OASIS export.
 */
case class OasisExportsInput(idsDeclarations: Seq[Long], typeFile: String)

object OasisExportsInput {
  implicit val reads: Reads[OasisExportsInput] = Json.reads[OasisExportsInput]
}
