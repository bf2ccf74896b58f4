/*
 * Runs the stationMeasures export job and reads CSV files back out of the zip it leaves in the
 * temporary export directory. One test seeds raw piezometer chronicles and the other a
 * qualitometer analysis. Each passes one station with a target file name and the data types to
 * export, then waits for SUCCESS through runExport. The lines helper then pulls the named entry
 * from the zip.
 */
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
    // Only data type 1 is asked for, and its name becomes the Type column.
    val (state, file) = runExport(991311, "stationMeasures", Json.obj(
      "exportData" -> Json.arr(Json.obj("station" -> station, "exportType" -> "csv", "filename" -> "mesures_M1")),
      "dataTypes" -> Json.arr(Json.obj("id" -> 1, "name" -> "Profondeur"))), Some("piezometry"))
    assertEquals(Some("SUCCESS"), state)
    // The typeid 2 value of 99 is left out, and dates come out as dd/MM/yyyy HH:mm:ss.
    assertEquals(List("Code;Name;Date;Valeur;Type", "BSS-M1;Piezo mesures;01/03/2023 10:00:00;12.5;Profondeur",
      "BSS-M1;Piezo mesures;02/03/2023 10:00:00;12.75;Profondeur"), lines(file.get, "mesures_M1.csv"))
  }

  @Test def zipsTheAnalysesOfAQualitometerWhateverTheirPlace(): Unit = {
    // The analysis has place code '99' and is still expected in the file. It is linked to its
    // operation date through codeoperation 1.
    sql(
      "delete from chroniques_analyses where codequalitometre = 991312",
      "delete from qualitometres_points_operations where codequalitometre = 991312",
      "delete from qualitometres where codequalitometre = 991312",
      "insert into qualitometres (codequalitometre, codebss, nom) values (991312, 'BSS-M2', 'Qualito mesures')",
      "insert into qualitometres_points_operations (codequalitometre, codeoperation, datedebut) values (991312, 1, '2023-03-01 10:00')",
      "insert into chroniques_analyses (codequalitometre, codeoperation, numanalyse, numprelevement, codeparametre, resultat, codelieu) " +
        "values (991312, 1, 1, 1, '1340', 4.5, '99')"
    )
    val station = Json.obj("id" -> 991312, "stationType" -> "quality", "code" -> "BSS-M2", "name" -> "Qualito mesures")
    val (state, file) = runExport(991312, "stationMeasures", Json.obj(
      "exportData" -> Json.arr(Json.obj("station" -> station, "exportType" -> "csv", "filename" -> "analyses_M2")),
      "dataTypes" -> Json.arr(Json.obj("id" -> 1, "name" -> "Analyses"))), Some("quality"))
    assertEquals(Some("SUCCESS"), state)
    val analyses = lines(file.get, "analyses_M2.csv")
    // The file holds the header plus the single analysis.
    assertEquals(2, analyses.size)
    assertTrue(analyses(1), analyses(1).startsWith("BSS-M2;Qualito mesures;01/03/2023 10:00:00;") && analyses(1).contains(";1340;"))
  }

  /** The lines of a file of the zip. */
  private def lines(zipName: String, fileName: String): List[String] = {
    val zip = new ZipFile(new File(ExportFileUtils.getTmpExportDirectoryName, zipName))
    // The entry is matched by its name suffix after a slash, since the file sits inside a folder
    // of the zip. get fails the test when the entry is absent.
    val entry = zip.entries.asScala.find(_.getName.endsWith("/" + fileName)).get
    // The zip is closed even when reading fails.
    try Source.fromInputStream(zip.getInputStream(entry), "UTF-8").getLines.toList finally zip.close()
  }
}
