package controllers.exportTmp.STEPFlow.domain

import play.api.libs.json.{Json, Reads}

/**
 * The treatment plant (STEP) whose flows are calculated: its installation id and code, and the
 * parameter selection to use.
 */
case class STEPFlowFilter(idInstallation: Int, codeInstallation: String, codeSelection: Option[String])

object STEPFlowFilter {
  implicit val reads: Reads[STEPFlowFilter] = Json.reads[STEPFlowFilter]
}
