import java.io.File
import java.util.zip.ZipFile

import ExportJobTestData._
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.Json
import util.ExportFileUtils

import scala.collection.JavaConverters._
import scala.io.Source

class ExportJobStationMeasuresTest {
  @Test def zipsTheMeasuresOfEachStation(): Unit = {
    sql(
      "delete from chroniques_brutes where codepiezometre = 991311",
      "delete from piezometres where codepiezometre = 991311",
      "insert into piezometres (codepiezometre, codebss, nom) values (991311, 'BSS-M1', 'Piezo mesures')",
      "insert into chroniques_brutes (codepiezometre, typeid, datemesure, valeurmesure) values " +
        "(991311, 1, '2023-03-01 10:00', 12.5), (991311, 1, '2023-03-02 10:00', 12.75), (991311, 2, '2023-03-01 10:00', 99)"
    )
    val station = Json.obj("id" -> 991311, "stationType" -> "piezometry", "code" -> "BSS-M1", "name" -> "Piezo mesures")
    val (state, file) = runExport(991311, "stationMeasures", Json.obj(
      "exportData" -> Json.arr(Json.obj("station" -> station, "exportType" -> "csv", "filename" -> "mesures_M1")),
      "dataTypes" -> Json.arr(Json.obj("id" -> 1, "name" -> "Profondeur"))), Some("piezometry"))
    assertEquals(Some("SUCCESS"), state)
    val zip = new ZipFile(new File(ExportFileUtils.getTmpExportDirectoryName, file.get))
    val entry = zip.entries.asScala.find(_.getName.endsWith("/mesures_M1.csv")).get
    val lines = Source.fromInputStream(zip.getInputStream(entry), "UTF-8").getLines.toList
    zip.close()
    assertEquals(List("BSS-M1;Piezo mesures;01/03/2023 10:00:00;12.5;Profondeur",
      "BSS-M1;Piezo mesures;02/03/2023 10:00:00;12.75;Profondeur"), lines)
  }
}
