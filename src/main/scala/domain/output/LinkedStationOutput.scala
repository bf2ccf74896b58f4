package domain.output

import ai.x.play.json.Jsonx
import domain.LinkedStation
import play.api.libs.json._

/**
  * Linked descriptor for output
  * @param parentStationCode Station code
  * @param parentStationType Station type
  * @param childrenStationCode Children station code
  * @param childrenStationType Children station type
  * @param childrenStationId Children station id
  * @param linkType Link type
  */
case class LinkedStationOutput(parentStationCode: String,
                               parentStationType: Int,
                               childrenStationCode: String,
                               childrenStationType: Int,
                               childrenStationId: String,
                               linkType: Option[String]
                              )

/**
 * Play JSON finds the implicit Format in this companion without an import.
 */
object LinkedStationOutput {

  // Missing or null fields are omitted when writing; a missing linkType is read as None
  implicit val linkedStationOutputFormat: Format[LinkedStationOutput] = Jsonx.formatCaseClass[LinkedStationOutput]

  /**
   * Copies every field from the LinkedStation except childrenStationId, which comes only from the
   * caller. If it is left out, the field is an empty string and is still written, unlike a None
   * linkType.
   */
  def toLinkedStationOutput(linkedStation: LinkedStation, childrenStationId: String = ""): LinkedStationOutput =
    LinkedStationOutput(
      parentStationCode = linkedStation.parentStationCode,
      parentStationType = linkedStation.parentStationType,
      childrenStationCode = linkedStation.childrenStationCode,
      childrenStationType = linkedStation.childrenStationType,
      childrenStationId = childrenStationId,
      linkType = linkedStation.linkType)

}
