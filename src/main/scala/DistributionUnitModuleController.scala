/*
 * Exposes the handlers of DistributionUnitController as remote calls. initRPC gives back three
 * things: the routing key of the distribution unit queue, the RPC exchange, and a list of triples.
 * Each triple holds a handler turned into a JsValue => String function, the routing key it
 * answers, and optionally the runtime class of a reads value or companion object tied to its
 * message.
 */
import javax.inject.{Inject, Singleton}

import controllers.DistributionUnitController
import fr.belrabex.daeau.distribution_unit.domain.DistributionUnit
import fr.belrabex.daeau.distribution_unit.domain.input.DistributionUnitInput
import fr.belrabex.daeau.distribution_unit.domain.output.DistributionUnitOutput
import fr.belrabex.rabbitmq.api.constant.DistributionUnitRouting
import fr.belrabex.rabbitmq.api.{RPC, RoutingStore}
import play.api.libs.json.JsValue
import util.CommonReadUtil

/**
 * Serves the handlers of DistributionUnitController on the distribution unit queue.
 */
@Singleton
class DistributionUnitModuleController @Inject()(distributionUnitController: DistributionUnitController) extends RPC {

  /**
   * Eight handlers are listed, one per routing key. The trailing underscore turns each controller
   * method into a function value, so each must accept a JsValue and return a String. Only
   * getAllCodes passes None.
   */
  override def initRPC(): (String, String, Seq[(JsValue => String, String, Option[Class[_]])]) =
    (DistributionUnitRouting.DISTRIBUTION_UNIT_RPC, RoutingStore.RPC_EXCHANGE, Seq(
      (distributionUnitController.getDistributionUnits _, DistributionUnitRouting.DISTRIBUTION_UNIT_ALL_READ, Some(CommonReadUtil.userReads.getClass)),
      (distributionUnitController.getAllCodes _, DistributionUnitRouting.DISTRIBUTION_UNIT_CODES_ALL_READ, None),
      (distributionUnitController.getDistributionUnitWithId _, DistributionUnitRouting.DISTRIBUTION_UNIT_ID_READ, Some(DistributionUnitOutput.distributionUnitIdUserReads.getClass)),
      (distributionUnitController.getDistributionUnitAssociatedSite _, DistributionUnitRouting.DISTRIBUTION_UNIT_ASSOCIATED_SITE_READ, Some(DistributionUnitOutput.idRead.getClass)),
      (distributionUnitController.getDistributionUnitSector _, DistributionUnitRouting.DISTRIBUTION_UNIT_SECTOR_READ, Some(DistributionUnitOutput.idRead.getClass)),
      (distributionUnitController.createDistributionUnit _, DistributionUnitRouting.DISTRIBUTION_UNIT_CREATE, Some(DistributionUnitInput.getClass)),
      (distributionUnitController.updateDistributionUnit _, DistributionUnitRouting.DISTRIBUTION_UNIT_UPDATE, Some(DistributionUnit.getClass)),
      (distributionUnitController.deleteDistributionUnit _, DistributionUnitRouting.DISTRIBUTION_UNIT_DELETE, Some(DistributionUnit.idRead.getClass))
    ))
}
