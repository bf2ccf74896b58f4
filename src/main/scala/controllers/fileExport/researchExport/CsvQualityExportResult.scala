/*
 * Maps one result row of a water-quality query to a record and then to a row of export cells. The
 * companion parser reads columns 1 to 34 by position into the case class, and toExport emits the
 * fields back in that same order. The SQL select list, the constructor and the export column
 * headers must therefore all keep one shared order. Absent values become empty strings rather than
 * missing cells, so every exported row has the same width.
 */
package controllers.fileExport.researchExport

import anorm.SqlParser._
import anorm.{RowParser, ~}
import fr.belrabex.daeau.export.ExportedData

/**
 * Only codebss is required. Every other column may be SQL NULL and is held as an Option, so a
 * partial analysis row still loads.
 */
case class CsvQualityExportResult(codebss: String, commune: Option[String],
                                  nom: Option[String], dateprlv: Option[String],
                                  lieuprlv: Option[String], labo: Option[String],
                                  dateAnalyse: Option[String], codeparametre: Option[Int],
                                  nomParametre: Option[String], resultat: Option[Double],
                                  codeUnite: Option[String], nomUnite: Option[String],
                                  support: Option[Double], nomSupport: Option[String],
                                  codeFraction: Option[String], nomFraction: Option[String],
                                  codeRemarque: Option[String], remarque: Option[String],
                                  conformite: Option[String], statut: Option[String],
                                  qualification: Option[String], producteur: Option[String],
                                  preleveur: Option[String], codelieu: Option[String],
                                  hydroecoregion: Option[String], bassinVersant: Option[String],
                                  x: Option[Double], y: Option[Double],
                                  projection: Option[Double], ld: Option[Double],
                                  lq: Option[Double], ldDefaut: Option[String],
                                  lqDefaut: Option[String], departement: Option[String]) {
  /**
   * Returns 34 cells, one per field, in constructor order, each wrapped in Some so none is left
   * out. None turns into "" and numbers are rendered with toString. Support and projection are the
   * exceptions: they are truncated to whole numbers by intValue, so 12.7 becomes "12" and -3.9
   * becomes "-3", while a resultat of 0.5 stays "0.5".
   */
  def toExport : Seq[ExportedData] = {
    // Changing the order or count here shifts every later column against the export header.
    Seq(ExportedData(Some(codebss)), ExportedData(Some(commune.getOrElse(""))),
      ExportedData(Some(nom.getOrElse(""))), ExportedData(Some(dateprlv.getOrElse(""))),
      ExportedData(Some(lieuprlv.getOrElse(""))), ExportedData(Some(labo.getOrElse(""))),
      ExportedData(Some(dateAnalyse.getOrElse(""))), ExportedData(Some(codeparametre.map(_.toString).getOrElse(""))),
      ExportedData(Some(nomParametre.getOrElse(""))), ExportedData(Some(resultat.map(_.toString).getOrElse(""))),
      ExportedData(Some(codeUnite.getOrElse(""))), ExportedData(Some(nomUnite.getOrElse(""))),
      ExportedData(Some(support.map(_.intValue().toString).getOrElse(""))), ExportedData(Some(nomSupport.getOrElse(""))),
      ExportedData(Some(codeFraction.getOrElse(""))), ExportedData(Some(nomFraction.getOrElse(""))),
      ExportedData(Some(codeRemarque.getOrElse(""))), ExportedData(Some(remarque.getOrElse(""))),
      ExportedData(Some(conformite.getOrElse(""))), ExportedData(Some(statut.getOrElse(""))),
      ExportedData(Some(qualification.getOrElse(""))), ExportedData(Some(producteur.getOrElse(""))),
      ExportedData(Some(preleveur.getOrElse(""))), ExportedData(Some(codelieu.getOrElse(""))),
      ExportedData(Some(hydroecoregion.getOrElse(""))), ExportedData(Some(bassinVersant.getOrElse(""))),
      ExportedData(Some(x.map(_.toString).getOrElse(""))), ExportedData(Some(y.map(_.toString).getOrElse(""))),
      ExportedData(Some(projection.map(_.intValue().toString).getOrElse(""))), ExportedData(Some(ld.map(_.toString).getOrElse(""))),
      ExportedData(Some(lq.map(_.toString).getOrElse(""))), ExportedData(Some(ldDefaut.getOrElse(""))),
      ExportedData(Some(lqDefaut.getOrElse(""))), ExportedData(Some(departement.getOrElse(""))))
  }
}

/**
 * Holds the Anorm row parser that goes with this record.
 */
object CsvQualityExportResult {
  /**
   * Use it with a query whose select list has these 34 columns in this order, since columns are
   * matched by position and not by name.
   */
  val parser : RowParser[CsvQualityExportResult] = {
    // Anorm column indexes are 1-based, so index 1 is the first selected column. Because it is
    // read as a plain String, a NULL in that column makes the row fail to parse instead of giving
    // None. Columns 13 and 29 are read as Double even though toExport prints them as integers.
    get[String](1) ~
    get[Option[String]](2) ~
    get[Option[String]](3) ~
    get[Option[String]](4) ~
    get[Option[String]](5) ~
    get[Option[String]](6) ~
    get[Option[String]](7) ~
    get[Option[Int]](8) ~
    get[Option[String]](9) ~
    get[Option[Double]](10) ~
    get[Option[String]](11) ~
    get[Option[String]](12) ~
    get[Option[Double]](13) ~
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
    get[Option[Double]](27) ~
    get[Option[Double]](28) ~
    get[Option[Double]](29) ~
    get[Option[Double]](30) ~
    get[Option[Double]](31) ~
    get[Option[String]](32) ~
    get[Option[String]](33) ~
    get[Option[String]](34) map {
      // Each ~ nests the result one level deeper, so this pattern has to list the 34 names in
      // exactly the order of the get calls above.
      case codebss ~ commune ~ nom ~ dateprlv ~ lieuprlv ~ labo ~ dateAnalyse ~ codeparametre ~ nomParametre ~
        resultat ~ codeUnite ~ nomUnite ~ support ~ nomSupport ~ codeFraction ~ nomFraction ~ codeRemarque ~
        remarque ~ conformite ~ statut ~ qualification ~ producteur ~ preleveur ~ codelieu ~ hydroecoregion ~
        bassinVersant ~ x ~ y ~ projection ~ ld ~ lq ~ ldDefaut ~ lqDefaut ~ departement =>
        // Arguments go to the constructor in the order of its parameters. Swapping two fields of
        // the same type here would still compile but would put data under the wrong heading.
        CsvQualityExportResult(codebss, commune, nom, dateprlv, lieuprlv, labo, dateAnalyse, codeparametre,
          nomParametre, resultat, codeUnite, nomUnite, support, nomSupport, codeFraction, nomFraction,
          codeRemarque, remarque, conformite, statut, qualification, producteur, preleveur, codelieu,
          hydroecoregion, bassinVersant, x, y, projection, ld, lq, ldDefaut, lqDefaut, departement)
    }
  }
}
