import java.io.File

import play.api.inject.guice.GuiceApplicationBuilder
import play.api.{Application, Play}

/** One running application (conf/application.conf, Module, local PostgreSQL and RabbitMQ) shared by the tests. */
object TestApp {
  lazy val app: Application = {
    Seq("EXPORT_DIRECTORY", "MODELS_DIRECTORY", "UPLOAD_DIRECTORY", "EDITION_DIRECTORY", "PICTURES_DIRECTORY")
      .flatMap(sys.env.get).foreach(dir => new File(dir, "tmp").mkdirs())
    val application = new GuiceApplicationBuilder().build()
    Play.start(application)
    application
  }

  def instance[T: scala.reflect.ClassTag]: T = app.injector.instanceOf[T]
}
