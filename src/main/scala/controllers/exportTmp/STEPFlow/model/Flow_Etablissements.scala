/*
 * Parses a get_Etablissements row by column position into a seventeen-field case class, and
 * toIAVal flattens it into IAVal cells in the same field order for output.
 */
package controllers.exportTmp.STEPFlow.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.belrabex.daeau.iaeau.model.IAVal

/**
 * An establishment discharging into the plant, in the column order of get_Etablissements.
 */
case class Flow_Etablissements(category: Option[String], townName: Option[String], name: Option[String],
                               siret: Option[String], townCode: Option[String], activityCode: Option[String],
                               activityLabel: Option[String], dischargeAgreement: Option[Boolean],
                               staffLabel: Option[String], icpe: Option[Boolean], x: Option[Double],
                               y: Option[Double], stepCode: Option[String], stepName: Option[String],
                               staffRange: Option[Int], basinCode: Option[String], basinName: Option[String]) {

  /**
   * Booleans are written as text, so a dischargeAgreement of Some(true) becomes "true" and None is
   * passed through as None. x, y and staffRange are the numeric cells, and a staffRange of 5 gives
   * 5.0.
   */
  def toIAVal: Seq[IAVal] = Seq(IAVal(text = category), IAVal(text = townName), IAVal(text = name),
    IAVal(text = siret), IAVal(text = townCode), IAVal(text = activityCode), IAVal(text = activityLabel),
    IAVal(text = dischargeAgreement.map(_.toString)), IAVal(text = staffLabel), IAVal(text = icpe.map(_.toString)),
    IAVal(x), IAVal(y), IAVal(text = stepCode), IAVal(text = stepName), IAVal(staffRange.map(_.toDouble)),
    IAVal(text = basinCode), IAVal(text = basinName))
}

object Flow_Etablissements {
  // by position: several columns share a name
  val parser: RowParser[Flow_Etablissements] = {
    // Columns 1 to 17 map one-to-one onto the fields in declaration order: columns 8 and 10 are
    // Boolean, 11 and 12 Double and 15 Int. Every column is nullable, so NULL becomes None.
    get[Option[String]](1) ~ get[Option[String]](2) ~ get[Option[String]](3) ~ get[Option[String]](4) ~
      get[Option[String]](5) ~ get[Option[String]](6) ~ get[Option[String]](7) ~ get[Option[Boolean]](8) ~
      get[Option[String]](9) ~ get[Option[Boolean]](10) ~ get[Option[Double]](11) ~ get[Option[Double]](12) ~
      get[Option[String]](13) ~ get[Option[String]](14) ~ get[Option[Int]](15) ~ get[Option[String]](16) ~
      get[Option[String]](17) map {
      case category ~ townName ~ name ~ siret ~ townCode ~ activityCode ~ activityLabel ~ dischargeAgreement ~
        staffLabel ~ icpe ~ x ~ y ~ stepCode ~ stepName ~ staffRange ~ basinCode ~ basinName =>
        Flow_Etablissements(category, townName, name, siret, townCode, activityCode, activityLabel, dischargeAgreement,
          staffLabel, icpe, x, y, stepCode, stepName, staffRange, basinCode, basinName)
    }
  }
}
