/*
 * Checks the generic export routes: rows given as arrays of {value} cells written as CSV or XLSX,
 * zips of such files or of uploaded job files, listings of model files, the full installation
 * export and the basins of a STEP installation, each test first writing the rows or files it
 * needs. call sends the message and waits up to one minute, returning the reply as text, while
 * fileContent and zipEntries decode the base64 file and read archives in memory.
 */
import fr.belrabex.rabbitmq.api.Producer
import fr.belrabex.rabbitmq.api.constant.ExportRouting._
import java.io.{ByteArrayInputStream, File}
import java.nio.file.Files
import java.util.Base64
import java.util.zip.ZipInputStream

import org.apache.poi.ss.usermodel.WorkbookFactory
import org.junit.Assert._
import org.junit.Test
import play.api.db.Database
import play.api.libs.json.{JsArray, JsValue, Json}

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

class ExportControllerTest extends Producer {
  private val nl = System.lineSeparator
  /**
   * A header row and one data row, reused by the CSV, XLSX and zip tests.
   */
  private val rows = Json.arr(cells("code", "name"), cells("A1", "Well"))

  private def cells(values: String*): JsArray = JsArray(values.map(v => Json.obj("value" -> v)))

  private def fileContent(reply: String): Array[Byte] =
    Base64.getDecoder.decode((Json.parse(reply) \ "file" \ "content").as[String])

  private def zipEntries(zip: Array[Byte]): Map[String, String] = {
    val in = new ZipInputStream(new ByteArrayInputStream(zip))
    // Reads until getNextEntry returns null, skips directories and reads each entry byte by byte
    // up to its end (-1) as UTF-8; a name repeated in the archive keeps its last content in the
    // Map.
    Iterator.continually(in.getNextEntry).takeWhile(_ != null).filterNot(_.isDirectory)
      .map(e => e.getName -> new String(Stream.continually(in.read()).takeWhile(_ != -1).map(_.toByte).toArray, "UTF-8")).toMap
  }

  /**
   * One Statement runs every string in order, since the prefix of the method value is evaluated
   * once.
   */
  private def sql(statements: String*): Unit =
    TestApp.instance[Database].withConnection(c => statements.foreach(c.createStatement().execute))

  private def call(key: String, message: JsValue): String = {
    TestApp.app
    Await.result(sendRPC[JsValue](key, message.toString), 1.minute).toString
  }

  @Test def exportDataWritesTheRowsAsCsvOrXlsx(): Unit = {
    assertEquals(s"code;name${nl}A1;Well$nl", new String(fileContent(call(EXPORT_DATA, Json.obj("type" -> "csv", "data" -> rows)))))
    val quoted = Json.arr(cells("remark", "place"), cells("wet; cold", "the \"Well\""))
    // A field holding a semicolon or a double quote is wrapped in quotes with its own quotes
    // doubled, so the "Well" becomes "the ""Well""".
    assertEquals("remark;place" + nl + "\"wet; cold\";\"the \"\"Well\"\"\"" + nl, new String(fileContent(call(EXPORT_DATA, Json.obj("type" -> "csv", "data" -> quoted)))))
    // The set of workbook temp files must be unchanged after the XLSX export, so the export leaves
    // none behind.
    val tempFiles = TestApp.workbookTempFiles
    val xlsx = fileContent(call(EXPORT_DATA, Json.obj("type" -> "xlsx", "data" -> rows)))
    assertEquals(tempFiles, TestApp.workbookTempFiles)
    assertEquals("Well", WorkbookFactory.create(new ByteArrayInputStream(xlsx)).getSheetAt(0).getRow(1).getCell(1).getStringCellValue)
    assertEquals("""{"error":400}""", call(EXPORT_DATA, Json.obj("type" -> "pdf", "data" -> rows)))
  }

  @Test def exportZipDataZipsOneFilePerEntry(): Unit = {
    val reply = call(EXPORT_ZIP_DATA, Json.obj("name" -> "zip_test", "exportData" -> Json.arr(
      Json.obj("data" -> rows, "exportType" -> "csv", "filename" -> "first"),
      Json.obj("data" -> rows, "exportType" -> "xlsx", "filename" -> "second"))))
    assertEquals("zip_test.zip", (Json.parse(reply) \ "name").as[String])
    // The zip lands in tmp under EXPORT_DIRECTORY and is deleted once read, so the next run starts
    // without it.
    val zip = new File(sys.env("EXPORT_DIRECTORY") + "/tmp/zip_test.zip")
    val entries = zipEntries(Files.readAllBytes(zip.toPath))
    zip.delete()
    assertEquals(s"code;name${nl}A1;Well$nl", entries("zip_test/first.csv"))
    assertTrue(entries.contains("zip_test/second.xlsx"))
    // Deleted first so that its absence afterwards comes from this call; a name leading out of tmp
    // must be refused with 400 and write nothing.
    val escaped = new File(sys.env("EXPORT_DIRECTORY") + "/zip_escape.zip")
    escaped.delete()
    val outside = call(EXPORT_ZIP_DATA, Json.obj("name" -> "../zip_escape", "exportData" -> Json.arr(
      Json.obj("data" -> rows, "exportType" -> "csv", "filename" -> "first"))))
    assertEquals("""{"error":400}""", outside)
    assertFalse(escaped.exists())
  }

  @Test def exportZipJobFilesZipsTheJobFiles(): Unit = {
    val dir = new File(sys.env("UPLOAD_DIRECTORY"), "job_test")
    dir.mkdirs()
    Files.write(new File(dir, "a.txt").toPath, "first".getBytes)
    Files.write(new File(dir, "b.txt").toPath, "second".getBytes)
    // Paths are relative to UPLOAD_DIRECTORY and keep that form as the entry names.
    val entries = zipEntries(fileContent(call(EXPORT_ZIP_JOB_FILES,
      Json.obj("filesPath" -> Seq("job_test/a.txt", "job_test/b.txt"), "zipName" -> "job_test"))))
    assertEquals(Map("job_test/a.txt" -> "first", "job_test/b.txt" -> "second"), entries)
    assertEquals("""{"error":404}""", call(EXPORT_ZIP_JOB_FILES, Json.obj("filesPath" -> Seq("job_test/none.txt"), "zipName" -> "x")))
    // A real file one level above UPLOAD_DIRECTORY is written so that the next 404 comes from
    // refusing the path, not from a missing file.
    Files.write(new File(sys.env("UPLOAD_DIRECTORY"), "../outside_upload.txt").toPath, "outside".getBytes)
    assertEquals("""{"error":404}""", call(EXPORT_ZIP_JOB_FILES, Json.obj("filesPath" -> Seq("../outside_upload.txt"), "zipName" -> "x")))
    assertEquals("""{"error":400}""", call(EXPORT_ZIP_JOB_FILES, Json.obj("filesPath" -> Seq("job_test/a.txt"), "zipName" -> "../job_escape")))
  }

  @Test def getAllModelsListsTheModelFiles(): Unit = {
    // One byte is enough, since only file names are listed.
    Files.write(new File(sys.env("MODELS_DIRECTORY"), "all_test.docx").toPath, Array[Byte](1))
    assertTrue(Json.parse(call(GET_ALL_MODELS_IN_ENVIRONMENT, Json.obj())).as[Seq[String]].contains("all_test.docx"))
  }

  @Test def getTypeModelsListsTheModelFilesOfTheStationType(): Unit = {
    // The file sits in the PIEZOMETRIE folder while the message says piezometry, so the route must
    // resolve that type to this folder.
    val dir = new File(sys.env("MODELS_DIRECTORY"), "PIEZOMETRIE")
    dir.mkdirs()
    Files.write(new File(dir, "piezo_test.xlsx").toPath, Array[Byte](1))
    val reply = call(GET_TYPE_MODELS_IN_ENVIRONMENT, Json.obj("stationType" -> "piezometry"))
    assertTrue(Json.parse(reply).as[Seq[String]].contains("piezo_test.xlsx"))
  }

  @Test def exportInstallationsFullWritesOneRowPerInstallation(): Unit = {
    sql("delete from aep_installations where codeinstallation = 990001",
      "delete from contacts where codecontact = 990002",
      "delete from communes where codecommune in ('99001', '99002')",
      "insert into communes (codecommune, nom) values ('99001', 'Testville'), ('99002', 'Ownerville')",
      "insert into contacts (codecontact, nom, codecommune) values (990002, 'Owner; and sons', '99002')",
      "insert into aep_installations (codeinstallation, identifiant, nom, codecommune, x, y, codeproprietaire) values (990001, 'INST-1', 'Forage test', '99001', 1.5, 2.5, 990002)")
    val lines = new String(fileContent(call(EXPORT_INSTALLATIONS_FULL, Json.obj("type" -> "csv", "ids" -> Seq(990001))))).split(nl)
    assertEquals(2, lines.length)
    // Splits on semicolons followed by an even number of quotes up to the end of the line, so a
    // quoted field containing a semicolon stays whole; the limit -1 keeps trailing empty fields so
    // that all 80 columns count.
    val row = lines(1).split(";(?=([^\"]*\"[^\"]*\")*[^\"]*$)", -1)
    assertEquals(80, row.length)
    assertEquals(Seq("INST-1", "Forage test", "Testville", "99001", "1.5", "2.5"), Seq(row(0), row(8), row(9), row(10), row(13), row(14)))
    // The owner name containing a semicolon comes out quoted, followed by the owner's city name
    // and code.
    assertEquals(Seq("\"Owner; and sons\"", "Ownerville", "99002"), Seq(row(19), row(20), row(21)))
    val tempFiles = TestApp.workbookTempFiles
    fileContent(call(EXPORT_INSTALLATIONS_FULL, Json.obj("type" -> "xlsx", "ids" -> Seq(990001))))
    assertEquals(tempFiles, TestApp.workbookTempFiles)
  }

  @Test def stepBasinsListTheEstablishmentsOfTheStep(): Unit = {
    sql("delete from inst_step_bassins_etablissements where codestep = 990010",
      "delete from inst_step_bassins where idbassin = 990011",
      "delete from inst_sites_indus where codeinstallation = 990012",
      "delete from aep_installations where codeinstallation in (990010, 990012)",
      "insert into aep_installations (codeinstallation, nom) values (990010, 'STEP test'), (990012, 'Usine test')",
      "insert into inst_sites_indus (codeinstallation, siret, icpe) values (990012, '12345678900012', true)",
      "insert into inst_step_bassins (idbassin, codeinstallation, identifiantbassin, nombassin) values (990011, 990010, 'B1', 'Bassin nord')",
      "insert into inst_step_bassins_etablissements (idbassin, codeinstallation, codestep) values (990011, 990012, 990010)")
    // The one establishment linked to basin B1 gives one element carrying the site's name, SIRET
    // and ICPE flag together with the basin's identifier and name.
    val basins = Json.parse(call(EXPORT_STEP_BASINS, Json.obj("id" -> 990010))).as[JsArray].value
    assertEquals(1, basins.size)
    assertEquals(Seq("Usine test", "12345678900012", "B1", "Bassin nord"),
      Seq("name", "siret", "basinIdentifier", "basinName").map(k => (basins.head \ k).as[String]))
    assertEquals(true, (basins.head \ "icpe").as[Boolean])
  }
}
