/*
 * Models a requested usage of a sampling point, read from rows by parser and from JSON by reads.
 * The row parser takes each column by name. The JSON reader fills any missing field from the
 * constructor defaults, which is what lets a partial usage be sent for volume calculation.
 */
package fr.belrabex.daeau.agri_mobile.links.declaration.installation.usage

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.{Json, Reads}

/**
 * A requested usage of a sampling point (agri_prel_usages_previ). An usage sent to be calculated
 * may leave out every field.
 */
case class InstallationUsageProvisional(idProvisionalUsage: Long = 0, idInstallation: Long = 0,
                                        idExploitation: Option[Long] = None, idSurvey: Option[Long] = None,
                                        requestYear: Option[Int] = None, currentYear: Option[Boolean] = None,
                                        idUsage: Option[Int] = None, idCulture: Option[Long] = None,
                                        area: Option[Double] = None, irrigationMode: Option[Int] = None,
                                        groundType: Option[Int] = None, groundDepth: Option[Int] = None,
                                        nbRotation: Option[Int] = None, requestPrelevement: Option[Int] = None,
                                        requestedYearVolume: Option[Double] = None, lowWaterVolume: Option[Double] = None,
                                        adjustedVolume: Option[Boolean] = None, comment: Option[String] = None)

object InstallationUsageProvisional {
  val parser: RowParser[InstallationUsageProvisional] = {
    // Only idusageprevi and codeinstallation are required, so a null in either fails the row.
    // Every other column maps null to None.
    get[Long]("idusageprevi") ~
      get[Long]("codeinstallation") ~
      get[Option[Long]]("idexploitation") ~
      get[Option[Long]]("enqueteid") ~
      get[Option[Int]]("anneedemande") ~
      get[Option[Boolean]]("anneeencours") ~
      get[Option[Int]]("idusage") ~
      get[Option[Long]]("idculture") ~
      get[Option[Double]]("surface") ~
      get[Option[Int]]("modeirrigation") ~
      get[Option[Int]]("typesol") ~
      get[Option[Int]]("profondeursol") ~
      get[Option[Int]]("nbrotation") ~
      get[Option[Int]]("sollicitation") ~
      get[Option[Double]]("volumedemandeannuel") ~
      get[Option[Double]]("volumeetiage") ~
      get[Option[Boolean]]("volumeajuste") ~
      get[Option[String]]("commentaires") map {
      // The ~ pattern binds values in the order of the chain above, so a column added there must
      // be added at the same place here and in the constructor call.
      case idProvisionalUsage ~ idInstallation ~ idExploitation ~ idSurvey ~ requestYear ~ currentYear ~ idUsage ~
        idCulture ~ area ~ irrigationMode ~ groundType ~ groundDepth ~ nbRotation ~ requestPrelevement ~
        requestedYearVolume ~ lowWaterVolume ~ adjustedVolume ~ comment =>
        InstallationUsageProvisional(idProvisionalUsage, idInstallation, idExploitation, idSurvey, requestYear, currentYear,
          idUsage, idCulture, area, irrigationMode, groundType, groundDepth, nbRotation, requestPrelevement,
          requestedYearVolume, lowWaterVolume, adjustedVolume, comment)
    }
  }

  /**
   * WithDefaultValues gives absent fields their defaults. The JSON {"area": 12.5, "idCulture": 4}
   * gives idProvisionalUsage 0, idInstallation 0, area Some(12.5), idCulture Some(4) and None
   * everywhere else.
   */
  implicit val reads: Reads[InstallationUsageProvisional] = Json.using[Json.WithDefaultValues].reads[InstallationUsageProvisional]
}
