/*
 * Reads a qualitometer's analyses for export, finding the qualitometer by its codebss. One shared
 * SELECT joins each analysis to its sample, parameter, unit and method. It casts the qualification
 * and status codes to double precision, resolves the remark, qualification and status labels
 * through getsandrelabel, and returns the four thresholds and both parameter group names as null
 * text. Each method appends its own parameter filter and then the shared ordering, binds codebss,
 * and parses every row with AnalysisExcel.parser.
 */
package dao

import javax.inject.{Inject, Singleton}

import anorm._
import dao.itf.AnalysisExcelDao
import model.AnalysisExcel
import org.joda.time.DateTime
import play.api.db.Database

/** The analyses of the qualitometer of a BSS code, by sample date, as the Excel models list them. */
@Singleton
class AnormAnalysisExcelDao @Inject()(implicit database: Database) extends AnalysisExcelDao {

  /**
   * The text ends right after the codebss placeholder, so each appended filter must begin with
   * 'and'. The sample is left-joined, so an analysis without a matching sample still comes back,
   * with a null datedebut.
   */
  private val select =
    """select p.datedebut, par.nom as nomparametre, u.nom as nomunite, a.resultat, a.coderemarque,
              a.codequalification::double precision as codequalification, a.statutmesure::double precision as codestatut,
              getsandrelabel('ANALYSES.CODEREMARQUE', a.coderemarque::numeric) as nomremarque,
              getsandrelabel('ANALYSES.QUALIFICATION', a.codequalification::numeric) as nomqualification,
              getsandrelabel('ANALYSES.STATUT', a.statutmesure::numeric) as nomstatut,
              null::text as seuil1, null::text as seuil2, null::text as seuil3, null::text as seuil4,
              a.codeparametre, a.codeunite, u.symbole as symboleunite, a.codemethode, m.nom as nommethode,
              null::text as nomgroupeparametre, null::text as nomsousgroupeparametre, p.codesupportprincipal as codesupport
       from chroniques_analyses a
       join qualitometres q on q.codequalitometre = a.codequalitometre
       left join prelevements p on p.codequalitometre = a.codequalitometre and p.numprelevement = a.numprelevement
       left join analyses_parametres par on par.code = a.codeparametre
       left join analyses_unites u on u.code = a.codeunite
       left join methodes m on m.code = a.codemethode
       where q.codebss = {codebss} """

  private val order = " order by p.datedebut, a.codeparametre"

  override def getAnalysisByParams(codebss: String, params: Seq[String]): Seq[AnalysisExcel] =
    // An empty list returns at once without opening a connection, because it would expand to an
    // empty IN ().
    if (params.isEmpty) Seq()
    else database.withConnection { implicit c =>
      // Anorm expands the Seq into one placeholder per element, so Seq("A", "B") becomes in (?,
      // ?).
      SQL(select + "and a.codeparametre in ({params})" + order).on("codebss" -> codebss, "params" -> params).as(AnalysisExcel.parser.*)
    }

  override def getAnalysisByParamsAndDate(codebss: String, params: Seq[String], startDate: DateTime): Seq[AnalysisExcel] =
    if (params.isEmpty) Seq()
    else database.withConnection { implicit c =>
      // The bound is inclusive. Analyses with no matching sample drop out here, because a null
      // datedebut fails the comparison.
      SQL(select + "and a.codeparametre in ({params}) and p.datedebut >= {startDate}" + order)
        .on("codebss" -> codebss, "params" -> params, "startDate" -> startDate.toDate).as(AnalysisExcel.parser.*)
    }

  /**
   * No empty guard is needed here. The parameter list comes from the selection subquery, and an
   * unknown selection code just yields no rows.
   */
  override def getAnalysisBySelection(codebss: String, selectionCode: String): Seq[AnalysisExcel] = database.withConnection { implicit c =>
    SQL(select + "and a.codeparametre in (select codeparametre from analyses_parametres_selections where code = {selectionCode})" + order)
      .on("codebss" -> codebss, "selectionCode" -> selectionCode).as(AnalysisExcel.parser.*)
  }
}
