/*
 * Holds one analysis row of a Qesout export: its laboratory, producer, parameter, unit, method,
 * fraction, support and point details, all as optional text except two dates. The parser fills it
 * from a query row by column position, toExportData turns it into the cells of one line, and
 * getHeaders names those cells. QesoutController appends the cells after a station's code and a
 * sample's cells. The three lists must keep the same 48-entry order, because a cell is tied to its
 * header only by its place.
 */
package qesout.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.belrabex.daeau.export.ExportedData
import fr.belrabex.utils.DateUtil
import org.joda.time.DateTime

/**
 * An analysis of a sample, with its laboratory, parameter, unit, method, fraction, support and
 * point, as exported in a Qesout file.
 */
case class ExportQesoutAnalysisOutput(analysisNumber: Option[String],
                                      analysisDate: Option[DateTime],
                                      analysisDate2: Option[DateTime],
                                      producerCode: Option[String],
                                      laboratoryCode: Option[String],
                                      laboratorySiret: Option[String],
                                      laboratoryName: Option[String],
                                      accreditation: Option[String],
                                      result: Option[String],
                                      parameterCode: Option[String],
                                      parameterLabel: Option[String],
                                      unitCode: Option[String],
                                      unitLabel: Option[String],
                                      remarkCode: Option[String],
                                      placeCode: Option[String],
                                      difficultyCode: Option[String],
                                      measureStatus: Option[String],
                                      pointDepthStart: Option[String],
                                      pointDepthEnd: Option[String],
                                      qualificationCode: Option[String],
                                      methodCode: Option[String],
                                      methodLabel: Option[String],
                                      fractionCode: Option[String],
                                      fractionLabel: Option[String],
                                      fractionMethodCode: Option[String],
                                      fractionMethodLabel: Option[String],
                                      supportCode: Option[String],
                                      supportLabel: Option[String],
                                      status: Option[String],
                                      analysisComment: Option[String],
                                      resultComment: Option[String],
                                      sampleNumber: Option[String],
                                      uncertainty: Option[String],
                                      solventCode: Option[String],
                                      referenceResult: Option[String],
                                      quantificationLimit: Option[String],
                                      detectionLimit: Option[String],
                                      saturationThreshold: Option[String],
                                      filteredVolume: Option[String],
                                      mainProducerCode: Option[String],
                                      pointCode: Option[String],
                                      pointName: Option[String],
                                      depthStart: Option[String],
                                      depthEnd: Option[String],
                                      laboratorySandre: Option[String],
                                      producerSiret: Option[String],
                                      producerSandre: Option[String],
                                      unitSymbol: Option[String]) {

  /**
   * Gives 48 cells in constructor order, so the cell at index i sits under getHeaders()(i); for
   * example, the 29th cell, status, sits under the second "statutmesure". Only the two dates are
   * converted, through DateUtil.getDate, and a None date stays None. Every other field goes out as
   * the text it was read with, with no pattern or type, unlike the coefficient cell of
   * OasisCounter.
   */
  def toExportData(): Seq[ExportedData] = Seq(
    ExportedData(analysisNumber),
    ExportedData(analysisDate.map(DateUtil.getDate)),
    ExportedData(analysisDate2.map(DateUtil.getDate)),
    ExportedData(producerCode),
    ExportedData(laboratoryCode),
    ExportedData(laboratorySiret),
    ExportedData(laboratoryName),
    ExportedData(accreditation),
    ExportedData(result),
    ExportedData(parameterCode),
    ExportedData(parameterLabel),
    ExportedData(unitCode),
    ExportedData(unitLabel),
    ExportedData(remarkCode),
    ExportedData(placeCode),
    ExportedData(difficultyCode),
    ExportedData(measureStatus),
    ExportedData(pointDepthStart),
    ExportedData(pointDepthEnd),
    ExportedData(qualificationCode),
    ExportedData(methodCode),
    ExportedData(methodLabel),
    ExportedData(fractionCode),
    ExportedData(fractionLabel),
    ExportedData(fractionMethodCode),
    ExportedData(fractionMethodLabel),
    ExportedData(supportCode),
    ExportedData(supportLabel),
    ExportedData(status),
    ExportedData(analysisComment),
    ExportedData(resultComment),
    ExportedData(sampleNumber),
    ExportedData(uncertainty),
    ExportedData(solventCode),
    ExportedData(referenceResult),
    ExportedData(quantificationLimit),
    ExportedData(detectionLimit),
    ExportedData(saturationThreshold),
    ExportedData(filteredVolume),
    ExportedData(mainProducerCode),
    ExportedData(pointCode),
    ExportedData(pointName),
    ExportedData(depthStart),
    ExportedData(depthEnd),
    ExportedData(laboratorySandre),
    ExportedData(producerSiret),
    ExportedData(producerSandre),
    ExportedData(unitSymbol)
  )
}

/**
 * getHeaders is a def, so each call builds a new list. The parser is a val, built once and reused
 * for every row it reads.
 */
object ExportQesoutAnalysisOutput {

  // Read by position: the query gives dateanalyse and statutmesure twice.
  val parser: RowParser[ExportQesoutAnalysisOutput] = {
    // Columns 1 to 48 fill the fields in order. Each is read as an Option, so a NULL gives None
    // instead of failing the row. Because columns are taken by index, the query must select them
    // in exactly this order. Inserting one column before the unit columns, say, would put the unit
    // label into unitCode and shift every later field by one. No error would be raised wherever
    // the types still match.
    get[Option[String]](1) ~
      get[Option[DateTime]](2) ~
      get[Option[DateTime]](3) ~
      get[Option[String]](4) ~
      get[Option[String]](5) ~
      get[Option[String]](6) ~
      get[Option[String]](7) ~
      get[Option[String]](8) ~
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
      get[Option[String]](34) ~
      get[Option[String]](35) ~
      get[Option[String]](36) ~
      get[Option[String]](37) ~
      get[Option[String]](38) ~
      get[Option[String]](39) ~
      get[Option[String]](40) ~
      get[Option[String]](41) ~
      get[Option[String]](42) ~
      get[Option[String]](43) ~
      get[Option[String]](44) ~
      get[Option[String]](45) ~
      get[Option[String]](46) ~
      get[Option[String]](47) ~
      get[Option[String]](48) map {
      // The ~ pattern nests to the left, so the names bind in the chain's order, first to 48th.
      // Its arity and types must match the chain, or the match does not compile.
      case analysisNumber ~ analysisDate ~ analysisDate2 ~ producerCode ~ laboratoryCode ~ laboratorySiret ~
        laboratoryName ~ accreditation ~ result ~ parameterCode ~ parameterLabel ~ unitCode ~ unitLabel ~
        remarkCode ~ placeCode ~ difficultyCode ~ measureStatus ~ pointDepthStart ~ pointDepthEnd ~
        qualificationCode ~ methodCode ~ methodLabel ~ fractionCode ~ fractionLabel ~ fractionMethodCode ~
        fractionMethodLabel ~ supportCode ~ supportLabel ~ status ~ analysisComment ~ resultComment ~ sampleNumber ~
        uncertainty ~ solventCode ~ referenceResult ~ quantificationLimit ~ detectionLimit ~ saturationThreshold ~
        filteredVolume ~ mainProducerCode ~ pointCode ~ pointName ~ depthStart ~ depthEnd ~ laboratorySandre ~
        producerSiret ~ producerSandre ~ unitSymbol =>
        // Arguments go by position into the 48 parameters. Since all but the two dates are
        // Option[String], swapping two text arguments here would still compile and put values in
        // the wrong fields.
        ExportQesoutAnalysisOutput(analysisNumber, analysisDate, analysisDate2, producerCode, laboratoryCode,
          laboratorySiret, laboratoryName, accreditation, result, parameterCode, parameterLabel, unitCode,
          unitLabel, remarkCode, placeCode, difficultyCode, measureStatus, pointDepthStart, pointDepthEnd,
          qualificationCode, methodCode, methodLabel, fractionCode, fractionLabel, fractionMethodCode,
          fractionMethodLabel, supportCode, supportLabel, status, analysisComment, resultComment, sampleNumber,
          uncertainty, solventCode, referenceResult, quantificationLimit, detectionLimit, saturationThreshold,
          filteredVolume, mainProducerCode, pointCode, pointName, depthStart, depthEnd, laboratorySandre,
          producerSiret, producerSandre, unitSymbol)
    }
  }

  /**
   * Gives 48 names in the cells' order. dateanalyse appears at positions 2 and 3, matching the two
   * date fields, and statutmesure at 17 and 29, matching measureStatus and status.
   */
  def getHeaders(): Seq[String] = Seq("numanalyse", "dateanalyse", "dateanalyse", "codeproducteur", "codelabo",
    "siret_labo", "lbl_labo", "accreditation", "resultat", "codeparametre", "lbl_parametre", "codeunite",
    "lbl_unite", "coderemarque", "codelieu", "codedifficulte", "statutmesure", "profdebut", "proffin",
    "codequalification", "codemethode", "lbl_methode", "codefraction", "lbl_fraction",
    "codemethodefractionprincipal", "lbl_methodefraction", "codesupport", "lbl_support", "statutmesure",
    "commentaireanalyse", "commentaireresultat", "numechantillon", "incertitudeanalytique", "codesolvant",
    "resultatref", "limitequantification", "limitedetection", "seuilsaturation", "volumefiltre",
    "codeproducteurprincipal", "codepoint", "nompoint", "prof_debut", "prof_fin", "sandre_labo", "siret_producer",
    "sandre_producer", "symbole")
}
