/*
 * Registers thirteen controllers with Guice as eager singletons, so the injector creates each one
 * once and shares that instance wherever it is injected. Play loads a class named Module from the
 * root package automatically and passes its environment and configuration to a constructor of this
 * shape. configure runs once, while the injector is being built.
 */
import aquadb.AquadbExportController
import com.google.inject.AbstractModule
import controllers.exportTmp.ExportTmpController
import controllers.{ExportController, ExportJobController}
import edilabo.controller.EDILABOController
import fr.belrabex.rabbitmq.api.Model
import ping.PingController
import play.api.{Configuration, Environment}
import qesout.controller.QesoutController
import quesu.controller.QuesuController

class Module[T <: Model](environment: Environment, configuration: Configuration) extends AbstractModule {

  /**
   * Eager singletons are built when the injector starts rather than on first use, so every
   * controller exists from startup and a constructor failure stops startup.
   */
  override def configure() = {
    bind(classOf[ExportController]).asEagerSingleton()
    bind(classOf[ExportJobController]).asEagerSingleton()
    bind(classOf[QesoutController]).asEagerSingleton()
    bind(classOf[EDILABOController]).asEagerSingleton()
    bind(classOf[QuesuController]).asEagerSingleton()
    bind(classOf[AquadbExportController]).asEagerSingleton()
    bind(classOf[PingController]).asEagerSingleton()
    bind(classOf[ExportTmpController]).asEagerSingleton()
    bind(classOf[controllers.QualityController]).asEagerSingleton()
    // No import covers these four controllers, so their names resolve in the unnamed root package
    // that Module itself lives in.
    bind(classOf[SurveyModuleController]).asEagerSingleton()
    bind(classOf[ReferentialModuleController]).asEagerSingleton()
    bind(classOf[DeclarationModuleController]).asEagerSingleton()
    bind(classOf[DistributionUnitModuleController]).asEagerSingleton()
  }
}
