package domain.edition.agri.declaration.samplingPoint

import play.api.libs.json.{Format, Json}

/**
 * A usage of a sampling point: what it waters and the volumes asked. Built empty, it is a blank row
 * for the declarant to fill in.
 */
case class EditionUse(usage: Option[String] = None,
                      culture: Option[String] = None,
                      irrigationMode: Option[String] = None,
                      area: Option[Double] = None,
                      requestedVolume: Option[Double] = None,
                      lowWaterVolume: Option[Double] = None)

object EditionUse {
  implicit val format: Format[EditionUse] = Json.format[EditionUse]
}
