/*
 * Checks the stationModelFile export job. It builds a one-sheet xlsx model whose second column
 * holds #CODE_STATION and #NOM_STATION, and saves it under MODELS_DIRECTORY/QUALITE. It then runs
 * the job for one quality station and opens the filled workbook inside the resulting zip.
 */
import java.io.{ByteArrayOutputStream, File}
import java.nio.file.Files
import java.util.zip.ZipFile

import ExportJobTestData._
import org.apache.poi.ss.usermodel.WorkbookFactory
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.Json
import util.ExportFileUtils

import scala.collection.JavaConverters._

class ExportJobStationModelFileTest {
  @Test def zipsTheModelFilledForEachStation(): Unit = {
    val model = new XSSFWorkbook()
    val sheet = model.createSheet("fiche")
    Seq("Code station" -> "#CODE_STATION", "Nom" -> "#NOM_STATION").zipWithIndex.foreach { case ((label, bookmark), r) =>
      val row = sheet.createRow(r)
      row.createCell(0).setCellValue(label)
      row.createCell(1).setCellValue(bookmark)
    }
    val bytes = new ByteArrayOutputStream()
    model.write(bytes)
    // The model goes into QUALITE because the job is run with station type quality.
    new File(sys.env("MODELS_DIRECTORY"), "QUALITE").mkdirs()
    Files.write(new File(sys.env("MODELS_DIRECTORY"), "QUALITE/fiche_job_991321.xlsx").toPath, bytes.toByteArray)
    sql(
      "delete from qualitometres where codequalitometre = 991321",
      "insert into qualitometres (codequalitometre, codebss, nom) values (991321, 'BSS-F1', 'Fiche 1')"
    )
    val station = Json.obj("id" -> 991321, "stationType" -> "quality", "code" -> "BSS-F1")
    val (state, file) = runExport(991321, "stationModelFile", Json.obj(
      "exportData" -> Json.arr(Json.obj("station" -> station, "exportType" -> "xlsx", "filename" -> "fiche_F1")),
      "model" -> "fiche_job_991321.xlsx"), Some("quality"))
    assertEquals(Some("SUCCESS"), state)
    val zip = new ZipFile(new File(ExportFileUtils.getTmpExportDirectoryName, file.get))
    val entry = zip.entries.asScala.find(_.getName.endsWith("/fiche_F1.xlsx")).get
    val filled = WorkbookFactory.create(zip.getInputStream(entry)).getSheetAt(0)
    // Both placeholder cells must be replaced. The code is also in the job parameters, but the
    // name Fiche 1 exists only in the database row.
    assertEquals(Seq("BSS-F1", "Fiche 1"), (0 to 1).map(r => filled.getRow(r).getCell(1).getStringCellValue))
    zip.close()
  }
}
