/*
 * Defines a flat, all-optional record for one forecast survey entry and two ways to build it: a
 * JSON format for the web layer and an Anorm row parser for database results. The row parser reads
 * columns by position, so the SQL that feeds it must list its 59 columns in the same order as the
 * case class fields. Because every field is an Option, a SQL NULL or an absent value becomes None
 * instead of failing. A separate reader pulls only an integer "id" out of a JSON body.
 */
package domain.survey

import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.Reads._
import play.api.libs.json.{Format, JsPath, Reads}

/**
 * Every one of the 59 fields is optional, so a partly filled survey can be decoded, stored and
 * returned without defaults; field order here is the order the row parser fills, so inserting or
 * moving a field means changing the parser's column list, its pattern and the constructor call
 * together.
 */
case class ForecastSurvey(survey: Option[String],
                          year: Option[Int],
                          codification: Option[String],
                          id: Option[String],
                          description: Option[String],
                          culture: Option[String],
                          familyCulture: Option[String],
                          surface: Option[Double],
                          annualDemandVolume: Option[Double],
                          username: Option[String],
                          siret: Option[String],
                          structureType: Option[String],
                          municipalityCode: Option[String],
                          municipalityName: Option[String],
                          location: Option[String], // lieu dit,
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
                          groundType: Option[String],
                          groundDepth: Option[String],
                          numberRotation: Option[Int],
                          irrigationMethod: Option[String],
                          pumps: Option[String],
                          noserie: Option[String],
                          inUseFlow: Option[String],
                          maxFlow: Option[String],
                          sollication: Option[String],
                          comment: Option[String],
                          x: Option[Double],
                          y: Option[Double],
                          projection: Option[String],
                          volumeDistribution: Option[String],
                          actualStatus: Option[String],
                          surveyStatus: Option[String],
                          period: Option[String],
                          seasons: Option[String],
                          allocatedVolume: Option[Double],
                          authorizedVolume: Option[Double],
                          comments: Option[String],
                          advancement: Option[String],
                          idUsagePrevi: Option[Long],
                          repLegal: Option[String],
                          postalCodeRep: Option[String],
                          cityRep: Option[String],
                          addressRep: Option[String],
                          complAddressRep: Option[String],
                          workDepth: Option[Double],
                          idInstallation: Option[Long],
                          capacity: Option[String],
                          detentions: Option[String],
                          detentionType: Option[String])

/**
 * Companion holding the JSON and SQL conversions, which callers pick up through the implicit
 * format or by passing parser to an Anorm query.
 */
object ForecastSurvey {
  // More than 22 fields: Json.format cannot handle it, so the play-json-extensions macro is used
  implicit val forecastSurveyFormat: Format[ForecastSurvey] = Jsonx.formatCaseClass[ForecastSurvey]

  /**
   * Builds one ForecastSurvey from a single result row; use it with Anorm's single, singleOpt or *
   * to get one, an optional or a list of surveys.
   */
  val parser: RowParser[ForecastSurvey] = {
    // Each get reads a column by its position in the result set (Anorm counts from 1), not by
    // name, so column 1 fills survey and column 59 fills detentionType; the types must match the
    // case class slot, such as Int at 2 and 29, Double at 8, 9, 37, 38, 45, 46 and 55, and Long at
    // 49 and 56, otherwise the column conversion fails and the row is reported as a parse error.
    get[Option[String]](1) ~
      get[Option[Int]](2) ~
      get[Option[String]](3) ~
      get[Option[String]](4) ~
      get[Option[String]](5) ~
      get[Option[String]](6) ~
      get[Option[String]](7) ~
      get[Option[Double]](8) ~
      get[Option[Double]](9) ~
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
      get[Option[Int]](29) ~
      get[Option[String]](30) ~
      get[Option[String]](31) ~
      get[Option[String]](32) ~
      get[Option[String]](33) ~
      get[Option[String]](34) ~
      get[Option[String]](35) ~
      get[Option[String]](36) ~
      get[Option[Double]](37) ~
      get[Option[Double]](38) ~
      get[Option[String]](39) ~
      get[Option[String]](40) ~
      get[Option[String]](41) ~
      get[Option[String]](42) ~
      get[Option[String]](43) ~
      get[Option[String]](44) ~
      get[Option[Double]](45) ~
      get[Option[Double]](46) ~
      get[Option[String]](47) ~
      get[Option[String]](48) ~
      get[Option[Long]](49) ~
      get[Option[String]](50) ~
      get[Option[String]](51) ~
      get[Option[String]](52) ~
      get[Option[String]](53) ~
      get[Option[String]](54) ~
      get[Option[Double]](55) ~
      get[Option[Long]](56) ~
      get[Option[String]](57) ~
      get[Option[String]](58) ~
      get[Option[String]](59) map {
      // The ~ operator nests results to the left, so this pattern unpacks them in the same
      // left-to-right order as the columns; the binder names differ from the field names but only
      // position counts, for example the thirteenth binder is column 13 and lands in
      // municipalityCode.
      case survey ~ year ~ codification ~ id ~ description ~ culture ~ cultureFamily ~ surface ~ volume ~ username ~
        siret ~ structureType ~ codeInsee ~ commune ~ lieuDit ~ cadastralReference ~ parcelle ~ section ~
        bassinVersant ~ idUge ~ nameUge ~ codeSubUge ~ nomSubUge ~ nomMasseDEau ~ typeDeMilieu ~ natureDeLEchantillon ~
        groundType ~ groundDepth ~ nombreDeRotation ~ modeDIrrigation ~ pompes ~ serie ~ inUseFlow ~ debitMax ~
        sollicitation ~ commentaire ~ x ~ y ~ projection ~ volumeDistribution ~ statutActuel ~ surveyStatus ~ periodeDemande ~ seasons ~
        volumeAttribue ~ volumeAutorise ~ commentaires ~ avancement ~ idUsagePrevi ~ repLegal ~ repCodePostal ~ repVille ~ repAdresse ~ repComplementAdresse ~ profondeurOuvrage ~ idInstallation ~ capacity ~ detentions ~ detentionType =>
        // Arguments are passed by position, and since most of them are Option[String], swapping
        // two neighbours still compiles while silently putting one column's value into another
        // field; keep this list aligned one to one with both the pattern above and the case class.
        ForecastSurvey(
          survey,
          year,
          codification,
          id,
          description,
          culture,
          cultureFamily,
          surface,
          volume,
          username,
          siret,
          structureType,
          codeInsee,
          commune,
          lieuDit,
          cadastralReference,
          parcelle,
          section,
          bassinVersant,
          idUge,
          nameUge,
          codeSubUge,
          nomSubUge,
          nomMasseDEau,
          typeDeMilieu,
          natureDeLEchantillon,
          groundType,
          groundDepth,
          nombreDeRotation,
          modeDIrrigation,
          pompes,
          serie,
          inUseFlow,
          debitMax,
          sollicitation,
          commentaire,
          x,
          y,
          projection,
          volumeDistribution,
          statutActuel,
          surveyStatus,
          periodeDemande,
          seasons,
          volumeAttribue,
          volumeAutorise,
          commentaires,
          avancement,
          idUsagePrevi,
          repLegal,
          repCodePostal,
          repVille,
          repAdresse,
          repComplementAdresse,
          profondeurOuvrage,
          idInstallation,
          capacity,
          detentions,
          detentionType)
    }
  }

  /**
   * Reads only the top-level "id" key as an Int and ignores every other key; the result is a
   * JsError when the key is missing or holds something that is not an integer number, such as a
   * string.
   */
  val idRead: Reads[Int] = (JsPath \ "id").read[Int]
}
