/*
 * Declares reads of AnalysisExcel rows for one codebss, filtered by a parameter list, by that list
 * plus a DateTime start, or by a selection code.
 */
package dao.itf

import com.google.inject.ImplementedBy
import dao.AnormAnalysisExcelDao
import model.AnalysisExcel
import org.joda.time.DateTime

@ImplementedBy(classOf[AnormAnalysisExcelDao])
trait AnalysisExcelDao {

  def getAnalysisByParams(codebss : String, params : Seq[String]) : Seq[AnalysisExcel]
  def getAnalysisByParamsAndDate(codebss : String, params : Seq[String], startDate : DateTime) : Seq[AnalysisExcel]
  def getAnalysisBySelection(codebss : String, selectionCode : String) : Seq[AnalysisExcel]

}
