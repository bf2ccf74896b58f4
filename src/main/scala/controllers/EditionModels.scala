package controllers

import java.io.File

import net.sf.jasperreports.engine.JasperCompileManager

/**
 * Compiles the program's own edition layouts (their .jrxml sources under conf/models) into MODELS_DIRECTORY, at the
 * paths where EditionController reads them. ./start runs it before the program starts.
 */
object EditionModels {
  val layouts = Seq("Declaration/AGRI/main", "Synthèse/AGRI/main", "notification/AGRI/main", "installations/mainVisiteForage")

  def compile(modelsDirectoryPath: String): Unit = layouts.foreach { layout =>
    new File(modelsDirectoryPath + layout).getParentFile.mkdirs()
    JasperCompileManager.compileReportToFile(s"conf/models/$layout.jrxml", modelsDirectoryPath + layout + ".jasper")
  }

  def main(args: Array[String]): Unit =
    compile(sys.env.getOrElse("MODELS_DIRECTORY", throw new Exception("MODELS_DIRECTORY is not in .env")))
}
