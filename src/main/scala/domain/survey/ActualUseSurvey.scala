/*
 * Represents one survey row as a case class that is both read from SQL results with Anorm and
 * converted to and from JSON with Play JSON. The companion object holds the JSON format, a
 * positional row parser that builds the case class column by column, and a separate reader that
 * pulls a numeric id out of a JSON object.
 */
package domain.survey

import ai.x.play.json.Jsonx
import play.api.libs.json._
import anorm.SqlParser._
import anorm._

/**
 * Of the 39 fields, only survey is required. The others are options, so a SQL NULL or an absent
 * JSON key becomes None. Only year, surface, realVolume, capacity and workDepth are numeric; flows
 * and depths such as inUseFlow or groundDepth stay as strings.
 */
case class ActualUseSurvey(survey: String,
                         year: Option[Int],
                         codification: Option[String],
                         id: Option[String],
                         description: Option[String],
                         culture: Option[String],
                         familyCulture: Option[String],
                         surface: Option[Double],
                         username: Option[String],
                         siret: Option[String],
                         userType: Option[String],
                         municipalityCode: Option[String],
                         municipalityName: Option[String],
                         location: Option[String],
                         cadastralParcel: Option[String],
                         parcel: Option[String],
                         section: Option[String],
                         watershed: Option[String],
                         idUge: Option[String],
                         nameUge: Option[String],
                         idUnderUge: Option[String],
                         nameUnderUge: Option[String],
                         aquifer: Option[String],
                         sampleType: Option[String],
                         sampleNature: Option[String],
                         irrigationMethod: Option[String],
                         pumps: Option[String],
                         noserie: Option[String],
                         inUseFlow: Option[String],
                         maxFlow: Option[String],
                         sollication: Option[String],
                         groundType: Option[String],
                         groundDepth: Option[String],
                         realVolume: Option[Double],
                         comment: Option[String],
                         capacity: Option[Double],
                         detentions: Option[String],
                         detentionType: Option[String],
                         workDepth: Option[Double]
                          )

/**
 * Adding, removing or reordering a case class field means changing the JSON format, the getter
 * chain and both lists in the pattern match together.
 */
object ActualUseSurvey {
  // Generated format: collects the errors of every field and drops null fields when writing
  implicit val actualUseSurveyFormat: Format[ActualUseSurvey] = Jsonx.formatCaseClass[ActualUseSurvey]

  // Columns are read by position, in the order of the case class fields
  val parser: RowParser[ActualUseSurvey] = {
    // Each getter's type must match the column's SQL type. Because survey is read as a plain
    // String, a NULL in column 1 makes the row parse fail instead of giving None.
    get[String](1) ~
      get[Option[Int]](2) ~
      get[Option[String]](3) ~
      get[Option[String]](4) ~
      get[Option[String]](5) ~
      get[Option[String]](6) ~
      get[Option[String]](7) ~
      get[Option[Double]](8) ~
      get[Option[String]](9) ~
      get[Option[String]](10) ~
      get[Option[String]](11) ~
      get[Option[String]](12) ~
      get[Option[String]](13) ~
      get[Option[String]](14) ~
      get[Option[String]](15) ~
      get[Option[String]](16) ~
      get[Option[String]](17) ~
      get[Option[String]](18) ~
      get[Option[String]](19) ~
      get[Option[String]](20) ~
      get[Option[String]](21) ~
      get[Option[String]](22) ~
      get[Option[String]](23) ~
      get[Option[String]](24) ~
      get[Option[String]](25) ~
      get[Option[String]](26) ~
      get[Option[String]](27) ~
      get[Option[String]](28) ~
      get[Option[String]](29) ~
      get[Option[String]](30) ~
      get[Option[String]](31) ~
      get[Option[String]](32) ~
      get[Option[String]](33) ~
      get[Option[Double]](34) ~
      get[Option[String]](35) ~
      get[Option[Double]](36) ~
      get[Option[String]](37) ~
      get[Option[String]](38) ~
      get[Option[Double]](39) map {
      // The ~ operator nests to the left, so this pattern must bind exactly as many names as there
      // are getters, in the same order, or the match will not compile.
      case survey ~ year  ~ codification ~ id ~ description ~ culture ~ familyCulture ~ surface ~ username ~ siret ~
        userType ~ municipalityCode ~ municipalityName ~ location ~ cadastralParcel ~ parcel ~ section ~ watershed ~
        idUge ~ nameUge ~ idUnderUge ~ nameUnderUge ~ aquifer ~ sampleType ~ sampleNature ~ irrigationMethod ~ pumps ~
        noserie ~ inUseFlow ~ maxFlow ~ sollication ~ groundType ~ groundDepth ~ realVolume ~ comment ~ capacity ~
        detentions ~ detentionType ~ workDepth =>
        // Arguments are passed by position, so swapping two neighbouring Option[String] names here
        // would still compile while silently putting values in the wrong fields.
        ActualUseSurvey(survey, year, codification, id, description, culture, familyCulture, surface, username, siret,
          userType, municipalityCode, municipalityName, location, cadastralParcel, parcel, section, watershed, idUge,
          nameUge, idUnderUge, nameUnderUge, aquifer, sampleType, sampleNature, irrigationMethod, pumps, noserie,
          inUseFlow, maxFlow, sollication, groundType, groundDepth, realVolume, comment, capacity, detentions,
          detentionType, workDepth)
    }
  }

  /**
   * Reads a top-level numeric id, unrelated to the case class's Option[String] id field: {"id":
   * 42} gives JsSuccess(42), while {"id": "42"} or a missing key gives a JsError.
   */
  val idRead: Reads[Int] = (JsPath \ "id").read[Int]
}
