/*
 * Parses a get_Emissions_Theo row by position into a case class and turns it into IAVal cells.
 */
package controllers.exportTmp.STEPFlow.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.belrabex.daeau.iaeau.model.IAVal

/**
 * The theoretical daily flux of a parameter for an establishment, in the column order of
 * get_Emissions_Theo.
 */
case class Flow_Emissions_Theo(siret: Option[String], staffRange: Option[Int], category: Option[String],
                               source: Option[String], parameterCode: Option[String], parameterName: Option[String],
                               fluxPerCompany: Option[Double], fluxPerEmployee: Option[Double]) {

  /**
   * staffRange and parameterCode become numeric cells, so a staffRange of 3 gives 3.0 and a
   * parameterCode of "1340" gives 1340.0, while a non-numeric code throws NumberFormatException.
   */
  def toIAVal: Seq[IAVal] = Seq(IAVal(text = siret), IAVal(staffRange.map(_.toDouble)), IAVal(text = category),
    IAVal(text = source), IAVal(parameterCode.map(_.toDouble)), IAVal(text = parameterName), IAVal(fluxPerCompany),
    IAVal(fluxPerEmployee))
}

object Flow_Emissions_Theo {
  val parser: RowParser[Flow_Emissions_Theo] = {
    // Eight nullable columns are read by position, and staffRange at column 2 is read as an Int.
    get[Option[String]](1) ~ get[Option[Int]](2) ~ get[Option[String]](3) ~ get[Option[String]](4) ~
      get[Option[String]](5) ~ get[Option[String]](6) ~ get[Option[Double]](7) ~ get[Option[Double]](8) map {
      case siret ~ staffRange ~ category ~ source ~ parameterCode ~ parameterName ~ fluxPerCompany ~ fluxPerEmployee =>
        Flow_Emissions_Theo(siret, staffRange, category, source, parameterCode, parameterName, fluxPerCompany, fluxPerEmployee)
    }
  }
}
