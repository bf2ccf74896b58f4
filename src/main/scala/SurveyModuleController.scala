/*
 * Publishes the survey module's request handlers to the messaging layer as one RPC table. Each row
 * pairs a controller method, turned into a JsValue => String function, with an AgriRouting key and
 * an optional Class. The injected controllers hold the logic. This class only maps routing keys to
 * their methods, so adding an operation means adding one row with a unique key.
 */
import javax.inject.{Inject, Singleton}

import controllers._
import domain.survey.ControlSurveyDeclarationsParameters
import fr.belrabex.daeau.agri_mobile.survey.domain.SurveyDuplicateParams
import fr.belrabex.rabbitmq.api.constant.AgriRouting
import fr.belrabex.rabbitmq.api.{RPC, RoutingStore}
import fr.belrabex.utils.CommonReadUtil
import play.api.libs.json._

/**
 * The injector builds one instance, so the routing table is declared once. The first parameter
 * list is empty, and the controllers arrive through the implicit second list, which injection
 * fills like any constructor parameters.
 */
@Singleton
class SurveyModuleController @Inject()()(implicit
                                        declarationController: DeclarationController,
                                        exploitationController: ExploitationController,
                                        surveyController: SurveyController,
                                        territoryController: TerritoryController,
                                        irrigationController: IrrigationController,
                                        serviceController: ServiceController,
                                        waterTurnsController: WaterTurnsController,
                                        eventsController: EventsController
                                      ) extends RPC {
  /**
   * Returns the queue key AGRI_SURVEY_RPC, the exchange RPC_EXCHANGE and 20 handler rows. All but
   * two rows call surveyController, and the two volume-by-date rows call territoryController. The
   * third element of each row is the runtime class of the referenced value: a Reads instance such
   * as idReads or paramsRead, or an object such as SurveyDuplicateParams. It is not the class of
   * the payload itself. Three list routes (all surveys, surveys with stats, summary) pass None
   * because they take no input.
   */
  override def initRPC(): (String, String, Seq[(JsValue => String, String, Option[Class[_]])]) =
    (AgriRouting.AGRI_SURVEY_RPC, RoutingStore.RPC_EXCHANGE, Seq(
    (surveyController.getSurvey _, AgriRouting.AGRI_SURVEY_READ, Some(CommonReadUtil.idReads.getClass)),
    (surveyController.duplicateSurvey _, AgriRouting.AGRI_SURVEY_DUPLICATE, Some(SurveyDuplicateParams.getClass)),
    (surveyController.getSurveys _, AgriRouting.AGRI_SURVEY_ALL_READ, None),
    (surveyController.getSurveysWithStats _, AgriRouting.AGRI_SURVEY_ALL_READ_STATS, None),
    (surveyController.updateSurvey _, AgriRouting.AGRI_SURVEY_UPDATE, Some(surveyController.surveyWithUserAndId.getClass)),
    (surveyController.createSurvey _, AgriRouting.AGRI_SURVEY_CREATE, Some(surveyController.surveyWithUser.getClass)),
    (surveyController.deleteSurvey _, AgriRouting.AGRI_SURVEY_DELETE, Some(CommonReadUtil.idReads.getClass)),

    (surveyController.getBreakdownRequirementsSubManagementUnit _, AgriRouting.AGRI_SURVEY_BREAKDOWN_READ, Some(CommonReadUtil.idReads.getClass)),
    (surveyController.getForecastSurveyDemandBySamplingPoint _, AgriRouting.AGRI_SURVEY_FORECAST_READ, Some(CommonReadUtil.idsRead.getClass)),
    (surveyController.getForecastUGE _, AgriRouting.AGRI_UGE_FORECAST_READ, Some(surveyController.idUgeAndYear.getClass)),
    (surveyController.getActualUseOnSamplePointSurveys _, AgriRouting.AGRI_SURVEY_ACTUALUSE_READ, Some(CommonReadUtil.idReads.getClass)),
    (surveyController.getActualConsumptionDuringSurveyPhasesSamplingPoint _, AgriRouting.AGRI_SURVEY_ACTUALCONSUMPTION_READ, Some(CommonReadUtil.idReads.getClass)),
    (surveyController.getDataExportFullSurvey _, AgriRouting.AGRI_SURVEY_EXPORT_FULL_ALL_READ, Some(CommonReadUtil.idReads.getClass)),
    (surveyController.controlSurveyDeclarations _, AgriRouting.AGRI_SURVEY_DECLARATIONS_CONTROL, Some(ControlSurveyDeclarationsParameters.getClass)),

    (surveyController.updateSurveyParams _, AgriRouting.AGRI_SURVEY_PARAMS_UPDATE, Some(surveyController.paramsRead.getClass)),
    (surveyController.getSummarySurveys _, AgriRouting.AGRI_SURVEY_SUMMARY, None),
    (territoryController.getVolumesSubManagementUnitByDate _, AgriRouting.AGRI_SURVEYS_VOLUMES_YEAR_READ, Some(territoryController.dateAndTypeRead.getClass)),
    (territoryController.getUgeAllVolumesByDate _, AgriRouting.AGRI_UGE_VOLUMES_YEAR_ALL_READ, Some(territoryController.dateAndUgeRead.getClass)),
    (surveyController.recalculateVolumesPreviSurvey _, AgriRouting.AGRI_SURVEY_RECALCULATE_VOLUMES, Some(CommonReadUtil.idReads.getClass)),
    (surveyController.validateAuthorizedVolumesSurvey _, AgriRouting.AGRI_SURVEY_VALIDATE_VOLUMES, Some(surveyController.idUserDateReads.getClass))
    ))
}
