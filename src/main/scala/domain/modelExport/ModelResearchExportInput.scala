package domain.modelExport

import fr.belrabex.daeau.quality.domain.input.SearchAnalysisInput
import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, Reads}

/** A quality research to export: the model to fill, the name of the result and the research criterias. */
case class ModelResearchExportInput(filenameModelExport: String, resultFileName: Option[String],
                                    researchCriterias: SearchAnalysisInput)

object ModelResearchExportInput {
  implicit val reads: Reads[ModelResearchExportInput] = (
    (JsPath \ "filenameModelExport").read[String] and
      (JsPath \ "resultFileName").readNullable[String] and
      (JsPath \ "researchCriterias").read[SearchAnalysisInput]
    )(ModelResearchExportInput.apply _)
}
