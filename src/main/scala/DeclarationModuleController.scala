/*
 * Exposes declaration operations as RPC handlers. The class extends RPC, and initRPC returns three
 * things: the declaration RPC routing name, the RPC exchange from RoutingStore, and ten handlers.
 * Each handler is a JsValue => String function from declarationController, paired with its routing
 * key and the runtime class of a JSON reader or writer value. The other controllers are injected
 * but are not referenced in this body.
 */
import javax.inject.{Inject, Singleton}
import controllers.{DeclarationController, EventsController, ExploitationController, IrrigationController, ServiceController, SurveyController, TerritoryController, WaterTurnsController}
import fr.belrabex.daeau.agri_mobile.links.declaration.updatedContributor.UpdatedContributor
import fr.belrabex.rabbitmq.api.constant.AgriRouting
import fr.belrabex.rabbitmq.api.{RPC, RoutingStore}
import fr.belrabex.utils.CommonReadUtil._
import play.api.libs.json.JsValue

/**
 * The whole constructor parameter list is marked implicit, so all eight injected controllers are
 * implicit values inside the class. Only declarationController's members are brought into scope by
 * the import below.
 */
@Singleton
class DeclarationModuleController @Inject() (implicit declarationController: DeclarationController,
                                             exploitationController: ExploitationController,
                                             surveyController: SurveyController,
                                             territoryController: TerritoryController,
                                             irrigationController: IrrigationController,
                                             serviceController: ServiceController,
                                             waterTurnsController: WaterTurnsController,
                                             eventsController: EventsController) extends RPC
{
  import declarationController._

  /**
   * The trailing underscore eta-expands each imported method into a JsValue => String. Five
   * handlers share idReads.getClass. Each class is taken with getClass on a reads, writer or value
   * object, so it is that object's runtime class, not the payload type itself.
   */
  override def initRPC(): (String, String, Seq[(JsValue => String, String, Option[Class[_]])]) =
    (AgriRouting.AGRI_DECLARATION_RPC, RoutingStore.RPC_EXCHANGE, Seq(
      (getDeclarationById _,                              AgriRouting.AGRI_DECLARATION_READ,
        Some(idReads.getClass)),
      (getDeclarationFromIdExploitation _,                AgriRouting.AGRI_DECLARATION_EXPLOITATION_READ,
        Some(idReads.getClass)),
      (getLastDeclarationFromIdExploitation _,            AgriRouting.AGRI_LAST_DECLARATION_EXPLOITATION_READ,
        Some(idReads.getClass)),
      (getDeclarationsWithStatsFromIdExploitation _,      AgriRouting.AGRI_DECLARATIONS_EXPLOITATION_READ,
        Some(idReads.getClass)),
      (updateDeclaration _,                               AgriRouting.AGRI_DECLARATION_UPDATE,
        Some(dataWithUser.getClass)),
      (getUpdatedContributors _,                          AgriRouting.AGRI_DECLARATION_INTERVENANT_ALL_READ,
        Some(idReads.getClass)),
      (updateUpdatedContributor _,                        AgriRouting.AGRI_DECLARATION_INTERVENANT_UPDATE,
        Some(UpdatedContributor.writer.getClass)),
      (updateUpdatedContributors _,                       AgriRouting.AGRI_DECLARATION_INTERVENANTS_UPDATE,
        Some(updatedContributors.getClass)),
      (getCalculatedVolume _,                             AgriRouting.AGRI_ESTIMATED_VOLUME_CALCULATION,
        Some(calculationData.getClass)),
      (validateDeclarations _,                            AgriRouting.AGRI_DECLARATIONS_VALIDATE,
        Some(declarationIdsAndVolumes.getClass))
    ))
}
