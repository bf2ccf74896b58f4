/*
 * Runs the stationsList export job for two quality stations and compares the CSV line by line. One
 * station has a commune and coordinates; the other has none.
 */
import java.nio.file.{Files, Paths}

import ExportJobTestData._
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.Json
import util.ExportFileUtils

import scala.collection.JavaConverters._

class ExportJobStationsListTest {
  @Test def listsTheStationsInACsv(): Unit = {
    sql(
      "delete from qualitometres where codequalitometre in (991301, 991302)",
      "delete from communes where codecommune = '84913'",
      "insert into communes (codecommune, nom) values ('84913', 'Commune liste')",
      "insert into qualitometres (codequalitometre, codebss, nom, codecommune, x, y, typeprojection) values " +
        "(991301, 'BSS-L1', 'Liste 1', '84913', 845000.5, 6300000, 26), (991302, 'BSS-L2', 'Liste 2', null, null, null, null)"
    )
    val stations = Json.arr(Json.obj("id" -> 991301, "stationType" -> "quality"), Json.obj("id" -> 991302, "stationType" -> "quality"))
    val (state, file) = runExport(991301, "stationsList",
      Json.obj("exportStations" -> stations, "fileName" -> "liste_stations_991301", "fileType" -> "csv"), Some("quality"))
    // The file name is fileName plus the csv extension.
    assertEquals((Some("SUCCESS"), Some("liste_stations_991301.csv")), (state, file))
    val lines = Files.readAllLines(Paths.get(ExportFileUtils.getTmpExportDirectoryName, file.get)).asScala
    // Y 6300000 is written as 6300000.0 and X keeps its decimals. The station without commune or
    // coordinates gets empty fields.
    assertEquals(Seq("Code;Nom;X;Y;Projection;Code commune;Commune", "BSS-L1;Liste 1;845000.5;6300000.0;26;84913;Commune liste",
      "BSS-L2;Liste 2;;;;;"), lines)
  }
}
