/*
 * Read contract for the per-STEP establishment, emission, analysis and declaration data. Each
 * method takes the STEP installation code and an implicit caller-owned connection.
 */
package controllers.exportTmp.STEPFlow

import java.sql.Connection

import com.google.inject.ImplementedBy
import controllers.exportTmp.STEPFlow.model._

/**
 * Without an explicit binding, Guice injects AnormSTEPFlowDao for this trait.
 */
@ImplementedBy(classOf[AnormSTEPFlowDao])
trait STEPFlowDao{
  def get_Etablissements(STEP : Int)(implicit c : Connection) : Seq[Flow_Etablissements]

  def get_Emissions_Theo(STEP : Int, parameters: Seq[String])(implicit c : Connection) : Seq[Flow_Emissions_Theo]

  def get_Emissions_Conv_Etablis(STEP : Int)(implicit c : Connection) : Seq[Flow_Emissions_Conv_Etablis]

  def get_Declaration_Etablis(STEP : Int)(implicit c : Connection) : Seq[Flow_Declaration_Etablis]
}
