/*
 * Parses one joined row of an analysis search: the analysis columns through Analysis.parser, plus
 * the sample's start date, producer, operation and support columns.
 */
package domain

import anorm.SqlParser._
import anorm._
import model.Analysis
import org.joda.time.DateTime

/**
 * An analysis found by a research, with the fields of its sample (prelevements).
 */
case class SearchAnalysisResult(analysis: Analysis,
                                sampleDate: Option[DateTime],
                                mainProducer: Option[Double],
                                operation: Option[Double],
                                mainSupport: Option[String])

object SearchAnalysisResult {
  val parser: RowParser[SearchAnalysisResult] = {
    // The sample columns are all optional, so a row whose sample fields are null still parses; the
    // analysis part follows Analysis.parser's own rules.
    Analysis.parser ~
      get[Option[DateTime]]("datedebut") ~
      get[Option[Double]]("codeproducteurprincipal") ~
      get[Option[Double]]("codeoperation") ~
      get[Option[String]]("codesupportprincipal") map {
      case analysis ~ sampleDate ~ mainProducer ~ operation ~ mainSupport =>
        SearchAnalysisResult(analysis, sampleDate, mainProducer, operation, mainSupport)
    }
  }
}
