/*
 * Maps one row of get_Emissions_Conv_Etablis to a case class through an anorm RowParser, and
 * toIAVal turns it into a row of IAVal cells for output.
 */
package controllers.exportTmp.STEPFlow.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.belrabex.daeau.iaeau.model.IAVal

/**
 * An analysis result of an establishment, in the column order of get_Emissions_Conv_Etablis.
 */
case class Flow_Emissions_Conv_Etablis(stepCode: Option[String], stepName: Option[String], townCode: Option[String],
                                       townName: Option[String], siret: Option[String], name: Option[String],
                                       activityCode: Option[String], activityLabel: Option[String],
                                       parameterCode: Option[String], parameterLabel: Option[String],
                                       result: Option[Double], comment: Option[String]) {

  /**
   * parameterCode is read as text but emitted as a number, so "1340" becomes 1340.0, and a code
   * that isn't numeric throws NumberFormatException from toIAVal. result is the only other numeric
   * cell.
   */
  def toIAVal: Seq[IAVal] = Seq(IAVal(text = stepCode), IAVal(text = stepName), IAVal(text = townCode),
    IAVal(text = townName), IAVal(text = siret), IAVal(text = name), IAVal(text = activityCode),
    IAVal(text = activityLabel), IAVal(parameterCode.map(_.toDouble)), IAVal(text = parameterLabel), IAVal(result),
    IAVal(text = comment))
}

object Flow_Emissions_Conv_Etablis {
  val parser: RowParser[Flow_Emissions_Conv_Etablis] = {
    // Twelve nullable columns are read by position 1 to 12, and parameterCode at column 9 is read
    // as a String even though toIAVal converts it to a number.
    get[Option[String]](1) ~ get[Option[String]](2) ~ get[Option[String]](3) ~ get[Option[String]](4) ~
      get[Option[String]](5) ~ get[Option[String]](6) ~ get[Option[String]](7) ~ get[Option[String]](8) ~
      get[Option[String]](9) ~ get[Option[String]](10) ~ get[Option[Double]](11) ~ get[Option[String]](12) map {
      case stepCode ~ stepName ~ townCode ~ townName ~ siret ~ name ~ activityCode ~ activityLabel ~ parameterCode ~
        parameterLabel ~ result ~ comment =>
        Flow_Emissions_Conv_Etablis(stepCode, stepName, townCode, townName, siret, name, activityCode, activityLabel,
          parameterCode, parameterLabel, result, comment)
    }
  }
}
