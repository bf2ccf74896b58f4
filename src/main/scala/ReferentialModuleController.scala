/*
 * Exposes the agricultural referential module over RPC by turning selected methods of the injected
 * irrigation, exploitation, events, service and water-turn controllers into message handlers. The
 * RPC trait reads initRPC, which returns one tuple: the referential RPC routing name, the shared
 * RPC exchange from RoutingStore, and the list of handlers. Each handler entry pairs a function
 * from an incoming JSON value to a String reply with the routing key it answers and an optional
 * class.
 */
import javax.inject.{Inject, Singleton}

import controllers._
import domain.exploitation.events.model.ExploitationEvent
import domain.survey.events.model.SurveyEvent
import domain.waterTurns.WaterTurnsParameters
import fr.belrabex.daeau.agri_mobile.referencial.service.ServicesSituationsParameters
import fr.belrabex.rabbitmq.api.constant.AgriRouting
import fr.belrabex.utils.CommonReadUtil
import fr.belrabex.rabbitmq.api.{RPC, RoutingStore}
import play.api.libs.json.JsValue

/**
 * The javax.inject Singleton annotation makes the injector build a single instance. Because the
 * constructor parameter list is implicit, every injected controller is also an implicit value
 * inside the class body.
 */
@Singleton
class ReferentialModuleController @Inject()(implicit declarationController: DeclarationController,
                                            exploitationController: ExploitationController,
                                            surveyController: SurveyController,
                                            territoryController: TerritoryController,
                                            irrigationController: IrrigationController,
                                            serviceController: ServiceController,
                                            waterTurnsController: WaterTurnsController,
                                            eventsController: EventsController) extends RPC {

  /**
   * Each trailing underscore eta-expands a controller method into a JsValue => String function, so
   * any method listed here must take exactly one JsValue and return a String. The third element is
   * the getClass of a JSON reads or format value, or of a parameters object, for handlers whose
   * payload is parsed, and None for the rest. For example, the water-turns delete entry carries
   * the class of idsRead, while the single-item delete entries carry the class of idReads.
   */
  override def initRPC(): (String, String, Seq[(JsValue => String, String, Option[Class[_]])]) = (AgriRouting.AGRI_REFERENTIAL_RPC, RoutingStore.RPC_EXCHANGE, Seq(
    (irrigationController.getAllTypesIrrigations _, AgriRouting.AGRI_MODES_IRRIGATION, None),
    (exploitationController.calcVolumeRealPoint _, AgriRouting.AGRI_POINT_CALC_VOLUME_REAL_READ, Some(exploitationController.idAndDatesRead.getClass)),
    (eventsController.getAllExploitationsEvents _, AgriRouting.AGRI_EVENTS_EXPLOITATIONS_ALL_READ, None),
    (eventsController.getExploitationEvents _, AgriRouting.AGRI_EVENTS_EXPLOITATION_READ, Some(CommonReadUtil.idReads.getClass)),
    (eventsController.createExploitationEvents _, AgriRouting.AGRI_EVENTS_EXPLOITATION_CREATE, Some(ExploitationEvent.exploitationEventFormat.getClass)),
    (eventsController.getAllSurveysEvents _, AgriRouting.AGRI_EVENTS_SURVEYS_ALL_READ, None),
    (eventsController.getSurveyEvents _, AgriRouting.AGRI_EVENTS_SURVEY_READ, Some(CommonReadUtil.idReads.getClass)),
    (eventsController.createSurveyEvents _, AgriRouting.AGRI_EVENTS_SURVEY_CREATE, Some(SurveyEvent.surveyEventFormat.getClass)),
    (serviceController.getServices _, AgriRouting.AGRI_SERVICES_ALL_READ, None),
    (serviceController.updateService _, AgriRouting.AGRI_SERVICE_UPDATE, Some(serviceController.userAndIdAndService.getClass)),
    (serviceController.deleteService _, AgriRouting.AGRI_SERVICE_DELETE, Some(CommonReadUtil.idReads.getClass)),
    (serviceController.getServiceSituations _, AgriRouting.AGRI_SERVICE_SITUATION_READ, Some(ServicesSituationsParameters.getClass)),
    (serviceController.calculateSituationServices _, AgriRouting.AGRI_SERVICE_SITUATION_CALCULATE, Some(ServicesSituationsParameters.getClass)),
    (waterTurnsController.getWaterTurns _, AgriRouting.AGRI_WATER_TURNS_READ, Some(WaterTurnsParameters.getClass)),
    (waterTurnsController.updateWaterTurns _, AgriRouting.AGRI_WATER_TURNS_UPDATE, Some(waterTurnsController.waterTurns.getClass)),
    (waterTurnsController.deleteWaterTurns _, AgriRouting.AGRI_WATER_TURNS_DELETE, Some(CommonReadUtil.idsRead.getClass)),
    (waterTurnsController.getNewWaterTurns _, AgriRouting.AGRI_WATER_TURNS_ADD, Some(waterTurnsController.newWaterTurnsIds.getClass)),
    (waterTurnsController.getWaterTurnsRestrictions _, AgriRouting.AGRI_WATER_TURNS_RESTRICTIONS_READ, None),
    (waterTurnsController.getWaterTurnsSlots _, AgriRouting.AGRI_WATER_TURNS_SLOTS_READ, None),
    (waterTurnsController.updateWaterTurnsRestrictions _, AgriRouting.AGRI_WATER_TURNS_RESTRICTIONS_UPDATE, Some(waterTurnsController.restrictions.getClass))
  ))
}
