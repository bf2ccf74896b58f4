package dao

import javax.inject.Inject

import anorm.SqlParser._
import anorm._
import dao.itf.AnalysisDao
import domain.SearchAnalysisResult
import domain.input.SearchAnalysisInput
import domain.output.{IndicatorResultOutput, SearchAnalysisOutput}
import fr.belrabex.daeau.quality.model.Qualitometer
import model.Analysis
import play.api.db.Database
import utils.AbstractDao

import scala.util.{Failure, Success, Try}

class AnormAnalysisDao @Inject()(database: Database) extends AnalysisDao {

  override def insert(code : String, analysisSeq : Seq[Analysis]): Unit = {
    if(!analysisSeq.isEmpty) {
      createTableIfNotPresent(code)
      database.withConnection { implicit c =>
        var idAnalysis = SQL("select coalesce(max(numanalyse),0) from " + analysisTableName(code)).as(double("coalesce").single) + 1
        BatchSql(
          AbstractDao.getStringInsert(analysisTableName(code),
            List("numanalyse", "numprelevement", "codequalitometre", "dateanalyse", "heureanalyse", "codeproducteur",
              "codelabo", "accreditation", "resultat", "codeparametre", "codeunite", "coderemarque", "codelieu",
              "codedifficulte", "codequalification", "codemethode", "codefraction", "codemethodefraction", "codesupport",
              "statutmesure", "commentaireanalyse", "commentaireresultat", "numechantillon", "incertitudeanalytique",
              "codesolvant", "resultatref", "limitequantification", "limitedetection", "seuilsaturation")),
          getNamedParameter(analysisSeq.head, idAnalysis),
          analysisSeq.tail.map(analysis => {
            idAnalysis += 1
            getNamedParameter(analysis, idAnalysis)
          }): _*
        ).execute()
      }
    }
  }

  private def analysisTableName(code: String): String =
    "\"analyses_" + code.toLowerCase(java.util.Locale.ROOT).replace("\"", "\"\"") + "\""

  private def getNamedParameter(analysis : Analysis, idAnalysis : Double) = {
    val analysisDate = analysis.analysisDate match {
      case Some(date) => Some(date.toDate)
      case _ => None
    }
    val analysisHour = analysis.analysisHour match {
      case Some(hour) => Some(hour.toDate)
      case _ => None
    }
    Seq[NamedParameter](
      "numanalyse" -> idAnalysis,
      "numprelevement" -> analysis.prelevementId,
      "codequalitometre" -> analysis.qualitometerId,
      "dateanalyse" -> analysisDate,
      "heureanalyse" -> analysisHour,
      "codeproducteur" -> analysis.producer,
      "codelabo" -> analysis.labo,
      "accreditation" -> analysis.accreditation,
      "resultat" -> analysis.result,
      "codeparametre" -> analysis.parameter,
      "codeunite" -> analysis.unit,
      "coderemarque" -> analysis.remark,
      "codelieu" -> analysis.location,
      "codedifficulte" -> analysis.trouble,
      "codequalification" -> analysis.qualification,
      "codemethode" -> analysis.method,
      "codefraction" -> analysis.fraction,
      "codemethodefraction" -> analysis.methodFraction,
      "codesupport" -> analysis.support,
      "statutmesure" -> analysis.status,
      "commentaireanalyse" -> analysis.analysisComment,
      "commentaireresultat" -> analysis.resultComment,
      "numechantillon" -> analysis.specimen,
      "incertitudeanalytique" -> analysis.uncertainty,
      "codesolvant" -> analysis.solvent,
      "resultatref" -> analysis.refResult,
      "limitequantification" -> analysis.quantitationLimit,
      "limitedetection" -> analysis.detectionLimit,
      "seuilsaturation" -> analysis.saturationThreshold
    )
  }

  override protected def createTableIfNotPresent(code: String) {
    database.withConnection { implicit c =>
      if (Try {
        SQL"""select * from #${analysisTableName(code)}""".execute
      }.toOption.isEmpty) {
        SQL(
          "CREATE TABLE " + analysisTableName(code) + "(numanalyse real,  numprelevement real," +
            "codequalitometre real,  dateanalyse timestamp without time zone, " +
              " heureanalyse timestamp without time zone,  codeproducteur real,  referenceproducteur character varying(100)," +
              "  codelabo real,  numlabo character varying(20),  referencelabo character varying(100), " +
              " accreditation character varying(1),  resultat real,  codeparametre character varying(5), " +
              " codeunite character varying(5),  coderemarque character varying(2),  codelieu character varying(1), " +
              " codedifficulte character varying(1),  codequalification character varying(1),  codemethode character varying(5), " +
              " codefraction character varying(5),  codemethodefraction character varying(5),  codesupport character varying(5), " +
              " statutmesure character varying(1),  commentaireanalyse text,  commentaireresultat text, " +
              " numechantillon integer,  incertitudeanalytique real,  codesolvant character varying(5),  " +
              "methodeextraction character varying(5),  rendementextraction real,  volumefiltre real,  coderesponsable integer, " +
              " resultatref real,  limitequantification real,  limitedetection real,seuilsaturation real,  " +
              "numoperation character varying(5),  numdossier character varying(5),  profdebut real,  proffin real)"
        ).execute
      }
    }
  }

  override def getAll(stationsBss: Seq[String]): Seq[Analysis] = database.withConnection { implicit c =>
    stationsBss.flatMap(bss => {
      try {
        SQL"""select * from #${analysisTableName(bss)}""".as(Analysis.parser.*)
      } catch {
        case ex: Throwable => None
      }
    })
  }

  override def getByStation(stationsBss: String): Seq[Analysis] = database.withConnection { implicit c =>
    try {
      SQL"""select * from #${analysisTableName(stationsBss)}""".as(Analysis.parser.*)
    } catch {
      case ex: Throwable => Seq()
    }
  }

  override def getByStation(stationsBss: String, sampleId: Double): Seq[Analysis] = database.withConnection { implicit c =>
    try {
      SQL"""select * from #${analysisTableName(stationsBss)} where numprelevement=$sampleId""".as(Analysis.parser.*)
    } catch {
      case ex: Throwable => Seq()
    }
  }

  override def get(stationsBss: String, analysisId: Double, sampleId: Double) = database.withConnection { implicit c =>
    SQL"""select * from #${analysisTableName(stationsBss)} where numanalyse=$analysisId and numprelevement=$sampleId""".as(Analysis.parser.singleOpt)
  }

  /**
    * Retrieve the ids of the qualitometers having analyses on one of the given parameters
    * @param qualitometers Qualitometers to search
    * @param codes Parameter codes to search
    * @return Ids of the matching qualitometers
    */
  override def getStationByParameters(qualitometers: Seq[Qualitometer], codes: Seq[String]): Seq[Double] = {
    val likeTable = "analyses_%"
    val analyses = database.withConnection { implicit c =>
      SQL"""
                 SELECT table_name FROM information_schema.tables
                 WHERE table_name like '#$likeTable'
                 and table_name not in ('analyses_controles','analyses_fractions','analyses_supports'
                 ,'analyses_parametres_selections','analyses_seuils','analyses_parametres'
                 ,'analyses_parametres_selections_titre','analyses_unites','analyzes_seuils_stations')
            """.as(scalar[String].*)
    }.map(tableName => tableName.split("_")(1))
    val codesAsString = codes.map(m => s"'${m.replace("'", "''")}'").mkString(",")

    database.withConnection { implicit c =>
      qualitometers.filter (qualitometer => analyses.contains(qualitometer.code.toLowerCase)).par.flatMap (qualitometer => {
        val analysisTable = analysisTableName(qualitometer.code)
        val count = SQL"""
                     select count(*) from #$analysisTable where codeparametre in (#$codesAsString)
                    """.as(scalar[Int].single)

        count match {
          case 0 => None
          case _ => Some(qualitometer.id)
        }
      }).seq
    }
  }

  override def getAnalysis(sampleId: Double, parameterCode: String, stationsBss: String) = database.withConnection { implicit c =>
  SQL"""select * from #${analysisTableName(stationsBss)} where numprelevement=$sampleId and codeparametre=$parameterCode"""
    .as(Analysis.parser.singleOpt)
}

  override def getIndicatorResults(id: Int, code: String, parameters: Seq[Int]): Seq[IndicatorResultOutput] = {
    database.withTransaction { implicit c =>
      try {
        parameters.flatMap { parameter =>
          SQL"""select a.codequalitometre, codeparametre, resultat, codeunite, coderemarque, b.datedebut from #${analysisTableName(code)} a, prelevements b where a.codeparametre=${parameter.toString} and a.numprelevement = b.numprelevement and b.datedebut = (
                             select max(d.datedebut) from #${analysisTableName(code)} c, prelevements d where c.codeparametre=${parameter.toString} and c.codequalitometre=$id and c.numprelevement = d.numprelevement
                             )
                           """.as(IndicatorResultOutput.parser.*)
        }
      } catch {
        case ex: Throwable =>  print(ex); Seq()
      }
    }
  }

  override def searchAnalysis(criterias: SearchAnalysisInput, qualitometers: Seq[Qualitometer]) : Seq[SearchAnalysisOutput] = {
    database.withTransaction { implicit c =>
      var request = ""
      var tables = ""
      if(criterias.startDate.isDefined) {
        request += " and b.datedebut >= CAST('" + criterias.startDate.get.toString("yyyy-MM-dd") + "' AS DATE)"
      } else {
        request += " and b.datedebut >= CAST('1900-01-01' as DATE)"
      }
      if(criterias.endDate.isDefined) {
        request += " and b.datedebut <= CAST('" + criterias.endDate.get.toString("yyyy-MM-dd") + "' AS DATE)"
      } else {
        request += " and b.datedebut <= CAST('3000-12-31' as DATE)"
      }
      if(criterias.parameter.isDefined) {
        request += " and a.codeparametre = '" + criterias.parameter.get.toString.replace("'", "''") + "'"
      }
      if(criterias.producer.isDefined) {
        val producerCode = criterias.producer.get.toString
        request += " and (b.codeproducteurprincipal = " + producerCode + " or qpo.codeproducteur = " + producerCode + ")"
      }
      if(criterias.laboratory.isDefined) {
        val laboratoryCode = criterias.laboratory.get.toString
        request += " and (b.codelaboprincipal = " + laboratoryCode + " or a.codelabo = " + laboratoryCode + ")"
      }
      if(criterias.qualification.isDefined) {
        request += " and a.codequalification = '" + criterias.qualification.get.replace("'", "''") + "'"
      }
      if(criterias.status.isDefined) {
        request += " and a.statutmesure = '" + criterias.status.get.replace("'", "''") + "'"
      }
      if(criterias.selectionResults.isDefined) {
        if(criterias.selectionResults.get.isEmpty)
          request += " and a.codeparametre in ('NULL')"
        else
          request += " and a.codeparametre in ('" + criterias.selectionResults.get.map(_.replace("'", "''")).mkString("','") + "')"
      }
      if(criterias.support.isDefined) {
        request += " and (a.codesupport = '" + criterias.support.get.replace("'", "''") + "' or b.codesupportprincipal = '" + criterias.support.get.replace("'", "''") + "')"
      }
      if(criterias.unit.isDefined) {
        request += " and a.codeunite = '" + criterias.unit.get.replace("'", "''") + "'"
      }
      if(criterias.method.isDefined) {
        request += " and qpo.protocolebiologique = '" + criterias.method.get.replace("'", "''") + "'"
      }
      if(criterias.network.isDefined) {
        tables += ", qualitometres_points_operations_dispositifs n"
        request += " and b.codeoperation = n.codeoperation and a.codequalitometre = n.codequalitometre" +
          " and n.codedispositif = '" + criterias.network.get.replace("'", "''") + "'"
      }
      if(criterias.quantificationControl.isDefined && criterias.quantificationControl.get) {
        request += " and a.coderemarque not in ('2', '3', '5', '7', '10')"
      }

      criterias.stations.flatMap(bssCode => {
        val found = qualitometers.find(_.code == bssCode)

        found match {
          case Some(qualitometer) =>
            val save = c.setSavepoint()
            Try {
              SQL"""select a.*, b.datedebut, b.codeproducteurprincipal, b.codeoperation, b.codesupportprincipal from #${analysisTableName(bssCode)} a, prelevements b, qualitometres q, qualitometres_points_operations qpo#$tables where a.numprelevement = b.numprelevement and b.codequalitometre=q.codequalitometre and b.codeoperation = qpo.codeoperation and a.codequalitometre = qpo.codequalitometre and q.codebss=$bssCode#$request""".as(SearchAnalysisResult.parser.*)
            } match {
              case Failure(exception) => print(exception); c.rollback(save); Seq()
              case Success(res) =>
                c.releaseSavepoint(save)
                res.map(analysis => SearchAnalysisOutput(analysis, qualitometer))
            }
          case None => Seq()
        }
      })
    }
  }

}
