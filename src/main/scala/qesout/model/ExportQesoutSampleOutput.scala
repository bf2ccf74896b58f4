/*
 * Holds one sample row of a Qesout export. The companion's parser builds it from an SQL result
 * row, toExportData turns it into fifteen cells, and getHeaders names the same fifteen columns.
 * The parser's columns, the constructor fields, the cells and the headers all follow one order. A
 * field added or moved must therefore change in all four places, or the export's values shift
 * under the wrong headers.
 */
package qesout.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.belrabex.daeau.export.ExportedData
import fr.belrabex.utils.DateUtil
import org.joda.time.DateTime

/**
 * A sample of a qualitometer, with its producer, sampler and support, as exported in a Qesout file.
 */
case class ExportQesoutSampleOutput(sampleNumber: Double,
                                    date: Option[DateTime],
                                    hour: Option[DateTime],
                                    producerReference: Option[String],
                                    producerSiret: Option[String],
                                    producerSandre: Option[String],
                                    producerName: Option[String],
                                    samplerSiret: Option[String],
                                    samplerSandre: Option[String],
                                    supportCode: Option[String],
                                    supportLabel: Option[String],
                                    operationCode: Option[String],
                                    mainSupportCode: Option[String],
                                    depthStart: Option[String],
                                    depthEnd: Option[String]) {

  /**
   * Gives one cell per field, in declaration order. The sample number is cut to an integer, so
   * 12.0 gives "12" and 12.7 also gives "12". The hour keeps only its time of day, as in
   * "08:30:00". An absent option stays a None cell.
   */
  def toExportData(): Seq[ExportedData] = Seq(
    ExportedData(Some(sampleNumber.toInt.toString)),
    ExportedData(date.map(DateUtil.getDate)),
    ExportedData(hour.map(_.toString("HH:mm:ss"))),
    ExportedData(producerReference),
    ExportedData(producerSiret),
    ExportedData(producerSandre),
    ExportedData(producerName),
    ExportedData(samplerSiret),
    ExportedData(samplerSandre),
    ExportedData(supportCode),
    ExportedData(supportLabel),
    ExportedData(operationCode),
    ExportedData(mainSupportCode),
    ExportedData(depthStart),
    ExportedData(depthEnd)
  )
}

object ExportQesoutSampleOutput {

  /**
   * The optional text columns are read through the package's textColumn, so a numeric depth such
   * as 55.0 arrives as "55". numprelevement is read as a plain Double, so a null there makes the
   * whole row fail to parse.
   */
  val parser: RowParser[ExportQesoutSampleOutput] = {
    get[Double]("numprelevement") ~
      get[Option[DateTime]]("datedebut") ~
      get[Option[DateTime]]("heuredebut") ~
      get[Option[String]]("referenceproducteurprincipal") ~
      get[Option[String]]("siret_producteur") ~
      get[Option[String]]("sandre_producteur") ~
      get[Option[String]]("nom_producteur") ~
      get[Option[String]]("siret_preleveur") ~
      get[Option[String]]("sandre_preleveur") ~
      get[Option[String]]("code_support") ~
      get[Option[String]]("lbl_support") ~
      get[Option[String]]("codeoperation") ~
      get[Option[String]]("codesupportprincipal") ~
      get[Option[String]]("prof_debut") ~
      get[Option[String]]("prof_fin") map {
      // The ~ pattern matches by position, so it must hold exactly the fifteen values chained
      // above, in the same order.
      case sampleNumber ~ date ~ hour ~ producerReference ~ producerSiret ~ producerSandre ~ producerName ~
        samplerSiret ~ samplerSandre ~ supportCode ~ supportLabel ~ operationCode ~ mainSupportCode ~ depthStart ~
        depthEnd =>
        ExportQesoutSampleOutput(sampleNumber, date, hour, producerReference, producerSiret, producerSandre,
          producerName, samplerSiret, samplerSandre, supportCode, supportLabel, operationCode, mainSupportCode,
          depthStart, depthEnd)
    }
  }

  /**
   * These are the names the parser reads, in the same order as the cells of toExportData.
   */
  def getHeaders(): Seq[String] = Seq("numprelevement", "datedebut", "heuredebut", "referenceproducteurprincipal",
    "siret_producteur", "sandre_producteur", "nom_producteur", "siret_preleveur", "sandre_preleveur",
    "code_support", "lbl_support", "codeoperation", "codesupportprincipal", "prof_debut", "prof_fin")
}
