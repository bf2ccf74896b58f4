/*
 * Maps one row of get_Declaration_Etablis to a case class through an anorm RowParser, and toIAVal
 * flattens that row into IAVal cells for output.
 */
package controllers.exportTmp.STEPFlow.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.belrabex.daeau.iaeau.model.IAVal

/**
 * A pollutant quantity declared by an establishment, in the column order of get_Declaration_Etablis.
 */
case class Flow_Declaration_Etablis(stepCode: Option[String], stepName: Option[String], townCode: Option[String],
                                    townName: Option[String], siret: Option[String], name: Option[String],
                                    activityCode: Option[String], activityLabel: Option[String],
                                    pollutant: Option[String], quantity: Option[Double], unit: Option[String]) {

  /**
   * Cells follow the field order, and quantity is the only numeric cell while all the others go in
   * as text, so reordering fields shifts the output columns.
   */
  def toIAVal: Seq[IAVal] = Seq(IAVal(text = stepCode), IAVal(text = stepName), IAVal(text = townCode),
    IAVal(text = townName), IAVal(text = siret), IAVal(text = name), IAVal(text = activityCode),
    IAVal(text = activityLabel), IAVal(text = pollutant), IAVal(quantity), IAVal(text = unit))
}

object Flow_Declaration_Etablis {
  val parser: RowParser[Flow_Declaration_Etablis] = {
    // Columns are read by 1-based position, 1 to 11, and each is nullable, so a NULL becomes None
    // instead of failing the row.
    get[Option[String]](1) ~ get[Option[String]](2) ~ get[Option[String]](3) ~ get[Option[String]](4) ~
      get[Option[String]](5) ~ get[Option[String]](6) ~ get[Option[String]](7) ~ get[Option[String]](8) ~
      get[Option[String]](9) ~ get[Option[Double]](10) ~ get[Option[String]](11) map {
      case stepCode ~ stepName ~ townCode ~ townName ~ siret ~ name ~ activityCode ~ activityLabel ~ pollutant ~
        quantity ~ unit =>
        Flow_Declaration_Etablis(stepCode, stepName, townCode, townName, siret, name, activityCode, activityLabel,
          pollutant, quantity, unit)
    }
  }
}
