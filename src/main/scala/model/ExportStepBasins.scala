/*
 * Maps a database row of an establishment linked to a step to ExportStepBasins, with its
 * industrial site data and the basin it discharges into, and writes it as JSON. The parser reads
 * twenty-four columns by name, and the pattern match rebuilds the case class from them in the same
 * order. The JSON writer then turns that value into an object for the export. Every column is read
 * as an Option, so a null cell gives None instead of failing the row, but a column missing from
 * the result set still fails it.
 */
package model

import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.Writes

/**
 * An establishment linked to a step (STEP), with its industrial site data and the step basin it
 * discharges into.
 */
case class ExportStepBasins(siret: Option[String],
                            internalRef: Option[String],
                            name: Option[String],
                            townCode: Option[String],
                            city: Option[String],
                            x: Option[Double],
                            y: Option[Double],
                            projectionLabel: Option[String],
                            statusLabel: Option[String],
                            icpe: Option[Boolean],
                            dischargeAgreement: Option[Boolean],
                            categoryActivity: Option[String],
                            activityCode: Option[String],
                            activityLibelle: Option[String],
                            activityCode2: Option[String],
                            activityLibelle2: Option[String],
                            activityCode3: Option[String],
                            activityLibelle3: Option[String],
                            activityCode4: Option[String],
                            activityLibelle4: Option[String],
                            staff: Option[Int],
                            effectiveTranche: Option[Int],
                            basinIdentifier: Option[String],
                            basinName: Option[String])

/**
 * Holds the row parser and the JSON writer of the exported establishments.
 */
object ExportStepBasins {

  // The town name comes under the alias "code".
  val parser: RowParser[ExportStepBasins] = {
    // Columns are matched by name. The establishment name comes from "nom" and the basin fields
    // from "identifiantbassin" and "nombassin", so the query must give these exact labels.
    get[Option[String]]("siret") ~
      get[Option[String]]("internalRef") ~
      get[Option[String]]("nom") ~
      get[Option[String]]("townCode") ~
      get[Option[String]]("code") ~
      get[Option[Double]]("x") ~
      get[Option[Double]]("y") ~
      get[Option[String]]("projectionLabel") ~
      get[Option[String]]("statusLabel") ~
      get[Option[Boolean]]("icpe") ~
      get[Option[Boolean]]("dischargeAgreement") ~
      get[Option[String]]("categoryActivity") ~
      get[Option[String]]("activityCode") ~
      get[Option[String]]("activityLibelle") ~
      get[Option[String]]("activityCode2") ~
      get[Option[String]]("activityLibelle2") ~
      get[Option[String]]("activityCode3") ~
      get[Option[String]]("activityLibelle3") ~
      get[Option[String]]("activityCode4") ~
      get[Option[String]]("activityLibelle4") ~
      get[Option[Int]]("staff") ~
      get[Option[Int]]("effectiveTranche") ~
      get[Option[String]]("identifiantbassin") ~
      get[Option[String]]("nombassin") map {
      // The ~ chain nests to the left, so this pattern binds values by position in the order of
      // the get calls above. Swapping two Option[String] names here would still compile and would
      // put each value into the wrong field.
      case siret ~ internalRef ~ name ~ townCode ~ city ~ x ~ y ~ projectionLabel ~ statusLabel ~ icpe ~
        dischargeAgreement ~ categoryActivity ~ activityCode ~ activityLibelle ~ activityCode2 ~ activityLibelle2 ~
        activityCode3 ~ activityLibelle3 ~ activityCode4 ~ activityLibelle4 ~ staff ~ effectiveTranche ~
        basinIdentifier ~ basinName =>
        // The arguments follow the case class's declaration order, which matches the parser's
        // order one for one.
        ExportStepBasins(siret, internalRef, name, townCode, city, x, y, projectionLabel, statusLabel, icpe,
          dischargeAgreement, categoryActivity, activityCode, activityLibelle, activityCode2, activityLibelle2,
          activityCode3, activityLibelle3, activityCode4, activityLibelle4, staff, effectiveTranche,
          basinIdentifier, basinName)
    }
  }

  /**
   * Jsonx.formatCaseClass builds a format for a case class of more than 22 fields, which Play's
   * functional builders cannot combine. The JSON keys are the field names, so the town name is
   * written as "city" even though it is read from the "code" column.
   */
  implicit val writes: Writes[ExportStepBasins] = Jsonx.formatCaseClass[ExportStepBasins]
}
