/*
 * Sends research exports over RPC for the qualitometer of ExportModels. The bilan.xlsx model route
 * is checked through the workbook at the returned targetPath, and the full CSV route through the
 * file lines. A third test adds sample, operation, point and campaign rows, so that each research
 * filter can be tried alone against the data.
 */
import java.io.File
import java.nio.file.Files

import fr.belrabex.rabbitmq.api.Producer
import fr.belrabex.rabbitmq.api.constant.ExportRouting._
import org.apache.poi.ss.usermodel.{DataFormatter, WorkbookFactory}
import org.junit.Assert._
import org.junit.Test
import play.api.db.Database
import play.api.libs.json.{JsValue, Json}

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

/** The quality research exports: the bookmarked workbook and the full csv. */
class ExportResearchTest extends Producer {
  import ExportModels._
  installed

  private def call(key: String, message: JsValue): JsValue = {
    TestApp.app
    Await.result(sendRPC[JsValue](key, message.toString), 1.minute)
  }

  /**
   * The criteria name the stations by id, given as strings.
   */
  private def research(model: String, result: String) = Json.obj("filenameModelExport" -> model, "resultFileName" -> result,
    "researchCriterias" -> Json.obj("stations" -> Seq(qualitometerId.toString)))

  @Test def exportModelFileResearchFillsTheResultAndStationSheets(): Unit = {
    // The route answers with the path of the written file, which is then opened from disk.
    val path = (call(EXPORT_MODEL_FILE_RESEARCH, research("bilan.xlsx", "research_result")) \ "targetPath").as[String]
    val workbook = WorkbookFactory.create(new File(path))
    def cell(sheet: String, row: Int, col: Int) = new DataFormatter().formatCellValue(workbook.getSheet(sheet).getRow(row).getCell(col))
    // The BSS code is written with a leading apostrophe.
    assertEquals("'BSS-Q-2", cell("#RESULTATS", 1, 0))
    // Column 9 of the first result row holds the 12.5 analysis result.
    assertEquals(12.5, cell("#RESULTATS", 1, 9).toDouble, 0)
    assertEquals("Qualito test", cell("#STATIONS", 1, 1))
    // Without filenameModelExport the route answers 400.
    assertEquals(Json.obj("error" -> 400), call(EXPORT_MODEL_FILE_RESEARCH, Json.obj("resultFileName" -> "x")))
  }

  @Test def exportCsvResearchFullWritesTheAnalysesOfTheStations(): Unit = {
    // The full CSV route is given an empty model name.
    val path = (call(EXPORT_CSV_RESEARCH_FULL, research("", "research_full")) \ "targetPath").as[String]
    val lines = new String(Files.readAllBytes(new File(path).toPath), "UTF-8").split(System.lineSeparator)
    assertTrue(lines(0).startsWith("codebss;commune;nom"))
    // The analysis line carries parameter 1340, then an empty field, then the result 12.5.
    assertTrue(lines(1), lines(1).startsWith("'BSS-Q-2;Bourg-Test;Qualito test;") && lines(1).contains(";1340;;12.5;"))
  }

  @Test def exportCsvResearchFullFiltersOnTheSampleAndTheOperation(): Unit = {
    // Links the analysis to operation 1 and gives that operation a sample, a point, a biological
    // protocol and a campaign holding parameter 1340. Each value matches one filter below.
    TestApp.instance[Database].withConnection { c =>
      Seq(s"delete from prelevements where codequalitometre = $qualitometerId",
        s"delete from qualitometres_points_operations where codequalitometre = $qualitometerId",
        s"delete from qualitometres_points where codequalitometre = $qualitometerId",
        "delete from campagnes_parametres where codecampagne = 990805",
        s"update chroniques_analyses set codeoperation = 1 where codequalitometre = $qualitometerId",
        "insert into prelevements (codequalitometre, numprelevement, codeoperation, codeproducteurprincipal, codelaboprincipal, " +
          s"codesupportprincipal) values ($qualitometerId, 1, 1, 990806, 990807, '3')",
        "insert into qualitometres_points_operations (codequalitometre, codeoperation, codepoint, protocolebiologique, codecampagne) " +
          s"values ($qualitometerId, 1, 1, 'M1', 990805)",
        s"insert into qualitometres_points (codequalitometre, codepoint, identifiant) values ($qualitometerId, 1, 'PT-1')",
        "insert into campagnes_parametres (codecampagne, codeparametre) values (990805, '1340')"
      ).foreach(c.createStatement().execute)
    }
    // Each filter is sent alone with the value seeded for it. Every reply must hold two lines: the
    // header and the one matching analysis.
    Seq("producer" -> Json.toJson(990806), "laboratory" -> Json.toJson(990807), "support" -> Json.toJson("3"),
      "method" -> Json.toJson("M1"), "campaign" -> Json.toJson(990805), "point" -> Json.toJson("PT-1")).foreach { case (filter, value) =>
      val reply = call(EXPORT_CSV_RESEARCH_FULL, Json.obj("filenameModelExport" -> "", "resultFileName" -> "research_filter",
        "researchCriterias" -> Json.obj("stations" -> Seq(qualitometerId.toString), filter -> value)))
      val lines = new String(Files.readAllBytes(new File((reply \ "targetPath").as[String]).toPath), "UTF-8").split(System.lineSeparator)
      assertEquals(filter, 2, lines.length)
    }
  }
}
