/*
 * Declares the export queries over exploitations and surveys, each returning nested sequences of
 * ExportedData. Guice binds the trait to AnormAgriDao through the annotation.
 */
package dao.itf

import com.google.inject.ImplementedBy
import dao.AnormAgriDao
import domain.ServicesParameter
import fr.belrabex.daeau.export.ExportedData
import org.joda.time.DateTime

@ImplementedBy(classOf[AnormAgriDao])
trait AgriDao {

  /**
   * This is the only query here that takes a ServicesParameter object instead of ids.
   */
  def getExploitationsServices(params : ServicesParameter) : Seq[Seq[ExportedData]]
  /**
   * Survey ids are Long, but exploitation ids are Int here and Long in getExploitationsConsos, so
   * callers must convert between them.
   */
  def getContactsSurvey(idSurvey : Long, idsExploitations : Seq[Int],
                        login : String) : Seq[Seq[ExportedData]]
  def getExportSurveyConso(idSurvey : Long) : Seq[Seq[ExportedData]]
  def getExportAgencySurvey(idSurvey : Long) : Seq[Seq[ExportedData]]
  def getExportSurveyConsosAll(idSurvey : Long) : Seq[Seq[ExportedData]]
  /**
   * Takes Long exploitation ids and a date window whose start and end are each optional.
   */
  def getExploitationsConsos(idsExploitations : Seq[Long],
                             startDate : Option[DateTime], endDate : Option[DateTime]) : Seq[Seq[ExportedData]]
  def getExportSurveyUsagesReal(idSurvey : Long) : Seq[Seq[ExportedData]]
  def getExportSurveyNoUses(idSurvey : Long) : Seq[Seq[ExportedData]]
}
