import java.io.File
import java.nio.file.Files

import controllers.fileExport.researchExport.ResearchExportController
import org.apache.poi.ss.usermodel.{DataFormatter, WorkbookFactory}
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.{JsValue, Json}

/** The quality research exports: the bookmarked workbook and the full csv. */
class ExportResearchTest {
  import ExportModels._
  installed

  private lazy val controller = TestApp.instance[ResearchExportController]

  private def call(handler: (JsValue, Map[String, Any], String, String) => String, message: JsValue): JsValue =
    Json.parse(handler(message, Map(), "", "user"))

  private def research(model: String, result: String) = Json.obj("filenameModelExport" -> model, "resultFileName" -> result,
    "researchCriterias" -> Json.obj("stations" -> Seq(qualitometerId.toString)))

  @Test def exportModelFileResearchFillsTheResultAndStationSheets(): Unit = {
    val path = (call(controller.exportResearch, research("bilan.xlsx", "research_result")) \ "targetPath").as[String]
    val workbook = WorkbookFactory.create(new File(path))
    def cell(sheet: String, row: Int, col: Int) = new DataFormatter().formatCellValue(workbook.getSheet(sheet).getRow(row).getCell(col))
    assertEquals("'BSS-Q-2", cell("#RESULTATS", 1, 0))
    assertEquals(12.5, cell("#RESULTATS", 1, 9).toDouble, 0)
    assertEquals("Qualito test", cell("#STATIONS", 1, 1))
    assertEquals(Json.obj("error" -> 400), call(controller.exportResearch, Json.obj("resultFileName" -> "x")))
  }

  @Test def exportCsvResearchFullWritesTheAnalysesOfTheStations(): Unit = {
    val path = (call(controller.exportCsvResearchFull, research("", "research_full")) \ "targetPath").as[String]
    val lines = new String(Files.readAllBytes(new File(path).toPath), "UTF-8").split(System.lineSeparator)
    assertTrue(lines(0).startsWith("codebss;commune;nom"))
    assertTrue(lines(1), lines(1).startsWith("'BSS-Q-2;Bourg-Test;Qualito test;") && lines(1).contains(";1340;;12.5;"))
  }
}
