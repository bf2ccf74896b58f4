/*
 * Bundles irrigation-related series, such as temperature, rain, piezometer and water-requirement
 * data and their cumulative values, into one value with a JSON format.
 */
package domain.territory

import play.api.libs.json.Format

import ai.x.play.json.Jsonx

/**
 * Every field is a sequence of IrrigData except piezos, which holds PiezoIrrigDatas.
 */
case class GroupIrrigData(
    tempDatas: Seq[IrrigData],
    etpDatas: Seq[IrrigData],
    hydrosDatas: Seq[IrrigData],
    rainDatas: Seq[IrrigData],
    piezos: Seq[PiezoIrrigDatas],
    waterRequirement: Seq[IrrigData],
    irrigation: Seq[IrrigData],
    ETR: Seq[IrrigData],
    waterRequirementCumulative: Seq[IrrigData],
    accumulatedPrecipitation: Seq[IrrigData],
    accumulatedIrrigation: Seq[IrrigData],
    percentNeedCoveredByIrrigation: Seq[IrrigData],
    allowedVolume: Seq[IrrigData],
    chronotension: Seq[IrrigData])

object GroupIrrigData {
  /**
   * Implicit Play JSON Format derived by Jsonx, for both reading and writing this class.
   */
  implicit val format: Format[GroupIrrigData] = Jsonx.formatCaseClass[GroupIrrigData]
}
