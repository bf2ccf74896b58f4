import java.io.File
import java.nio.file.Files

import play.api.inject.guice.GuiceApplicationBuilder
import play.api.{Application, Play}

import scala.util.Try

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

  /** The files the application (this JVM) holds open. */
  def openFiles: Seq[String] =
    Option(new File("/proc/self/fd").listFiles).toSeq.flatten.flatMap(f => Try(Files.readSymbolicLink(f.toPath).toString).toOption)

  /** The temporary files of streamed xlsx workbooks left on disk. */
  def workbookTempFiles: Int =
    Option(new File(System.getProperty("java.io.tmpdir"), "poifiles").listFiles).toSeq.flatten.count(_.getName.startsWith("poi-sxssf"))
}
