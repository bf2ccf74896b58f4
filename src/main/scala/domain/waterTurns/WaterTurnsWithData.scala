/*
 * Turns one SQL result row of 32 columns into a flat record and writes that record as JSON. The
 * record holds sampler and pump details, several identifiers, seven per-day strings and some
 * numeric volumes. The row parser reads columns by position, not by name, so it only works with a
 * query whose select list has exactly this order. The JSON writer then serializes each parsed
 * record for output.
 */
package domain.waterTurns

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.Writes
import ai.x.play.json.Jsonx

/**
 * Every field is an Option, so a SQL NULL in any column becomes None instead of failing the parse.
 * The field order here mirrors the column indices in the parser, field n reading column n.
 */
case class WaterTurnsWithData (
                                codification: Option[String],
                                samplerName: Option[String],
                                pumpType:Option[String],
                                maxFlow:Option[Double],
                                inUseFlow:Option[Double],
                                material:Option[String],
                                serialNumber:Option[String],
                                nature:Option[String],
                                mobility:Option[String],
                                identifier:Option[String],
                                samplingType:Option[Long],
                                samplingTypeLabel:Option[String],
                                droughtSector:Option[String],
                                watershed:Option[String],
                                id: Option[Long],
                                idExploitation: Option[Long],
                                idInstallation : Option[Long],
                                idMat: Option[Long],
                                day1: Option[String],
                                day2: Option[String],
                                day3: Option[String],
                                day4: Option[String],
                                day5: Option[String],
                                day6: Option[String],
                                day7: Option[String],
                                comment:  Option[String],
                                idSlot: Option[Long],
                                year: Option[Int],
                                detention: Option[Double],
                                allocatedVolume: Option[Double],
                                authorizedVolume: Option[Double],
                                surface : Option[Double]
                              )
object WaterTurnsWithData {
  /**
   * Marked implicit so anorm calls such as `as(parser.*)` on this type can find it without passing
   * it explicitly.
   */
  implicit val parser: RowParser[WaterTurnsWithData] =
    // Anorm column indices start at 1, so column 1 feeds codification and column 32 feeds surface.
    // Any columns past 32 are ignored. A column whose SQL type can't be converted to the declared
    // Scala type makes the parse fail for that row.
    get[Option[String]](1) ~
      get[Option[String]](2) ~
      get[Option[String]](3) ~
      get[Option[Double]](4) ~
      get[Option[Double]](5) ~
      get[Option[String]](6) ~
      get[Option[String]](7) ~
      get[Option[String]](8) ~
      get[Option[String]](9) ~
      get[Option[String]](10) ~
      get[Option[Long]](11) ~
      get[Option[String]](12) ~
      get[Option[String]](13) ~
      get[Option[String]](14) ~
      get[Option[Long]](15)~
      // Columns 15 to 18 are the four identifiers: id, idExploitation, idInstallation and idMat,
      // in that order.
      get[Option[Long]](16)~
      get[Option[Long]](17)~
      get[Option[Long]](18) ~
      get[Option[String]](19) ~
      get[Option[String]](20) ~
      get[Option[String]](21) ~
      get[Option[String]](22) ~
      get[Option[String]](23) ~
      get[Option[String]](24) ~
      get[Option[String]](25) ~
      get[Option[String]](26) ~
      get[Option[Long]](27) ~
      get[Option[Int]](28) ~
      get[Option[Double]](29) ~
      get[Option[Double]](30) ~
      get[Option[Double]](31) ~
      get[Option[Double]](32) map {
        // The chained `~` results nest from the left, so this pattern must list the 32 names in
        // the same order as the columns above.
        case
          codification ~
            samplerName ~
            pumpType ~
            maxFlow ~
            inUseFlow ~
            material ~
            serialNumber ~
            nature ~
            mobility ~
            identifier ~
            samplingType ~
            samplingTypeLabel ~
            droughtSector ~
            watershed ~
            id ~
            idExploitation ~
            idInstallation ~
            idMat ~
            day1 ~
            day2 ~
            day3 ~
            day4 ~
            day5 ~
            day6 ~
            day7 ~
            comment ~
            idSlot ~
            year ~
            detention ~
            allocatedVolume ~
            authorizedVolume ~
            surface
    =>
        // The values are passed by position, so their order here must match the case class
        // constructor.
        WaterTurnsWithData(
          codification,
          samplerName,
          pumpType,
          maxFlow,
          inUseFlow,
          material,
          serialNumber,
          nature,
          mobility,
          identifier,
          samplingType,
          samplingTypeLabel,
          droughtSector,
          watershed,
          id,
          idExploitation,
          idInstallation,
          idMat,
          day1,
          day2,
          day3,
          day4,
          day5,
          day6,
          day7,
          comment,
          idSlot,
          year,
          detention,
          allocatedVolume,
          authorizedVolume,
          surface
        )
    }

  /**
   * Jsonx is used because play-json's own macro format can't handle case classes with more than 22
   * fields, and this one has 32. The value is typed as Writes, so implicit search only offers it
   * for writing JSON, not reading it.
   */
  implicit val write: Writes[WaterTurnsWithData] = Jsonx.formatCaseClassUseDefaults[WaterTurnsWithData]

}
