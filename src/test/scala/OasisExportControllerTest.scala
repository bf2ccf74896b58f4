/*
 * Tests the OASIS survey and declarations RPC exports over data that AgriTestData inserts before
 * each test. CSV bodies are decoded from base64 and split into lines. Unknown or missing ids must
 * yield error objects.
 */
import java.util.Base64

import fr.belrabex.rabbitmq.api.Producer
import fr.belrabex.rabbitmq.api.constant.ExportRouting._
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json.{JsValue, Json}

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

class OasisExportControllerTest extends Producer {
  @Before def data(): Unit = AgriTestData.insert()

  private def call(key: String, message: JsValue): String = {
    TestApp.app
    Await.result(sendRPC[JsValue](key, message.toString), 1.minute).toString
  }

  /**
   * Bytes are decoded with the platform charset and split on the platform line separator.
   */
  private def csvLines(reply: String): Seq[String] =
    new String(Base64.getDecoder.decode((Json.parse(reply) \ "file" \ "content").as[String])).split(System.lineSeparator).toSeq

  @Test def surveyExportListsTheMetersOfEveryDeclaration(): Unit = {
    val lines = csvLines(call(EXPORT_SURVEY_OASIS, Json.obj("idSurvey" -> AgriTestData.idSurvey, "typeFile" -> "csv")))
    // There is one line per declaration, with the meter coefficient written as a decimal.
    assertEquals(Seq(
      "Enquête;Année;ID_Usager;ID_Déclaration;ID_Point_Prélèvement;Nom_Point_Prélèvement;Code_INSEE_Commune;ID_DC;Numéro_Série_DC;Type_DC;Coefficient_Lecture_DC",
      "Enquete test;2023;EXPL-A;990401;PT-A;Point A;84901;DC-A;SN-DC-A;1;1.0",
      "Enquete test;2023;EXPL-B;990402;PT-B;Point B;84901;DC-B;SN-DC-B;1;2.0"), lines)
    // An unknown survey gives 404, and a missing idSurvey gives 400.
    assertEquals("""{"error":404}""", call(EXPORT_SURVEY_OASIS, Json.obj("idSurvey" -> 1, "typeFile" -> "csv")))
    assertEquals("""{"error":400}""", call(EXPORT_SURVEY_OASIS, Json.obj("typeFile" -> "csv")))
  }

  @Test def declarationsExportListsTheMetersOfTheGivenDeclarations(): Unit = {
    val reply = call(EXPORT_DECLARATIONS_OASIS, Json.obj("idsDeclarations" -> Seq(990402), "typeFile" -> "csv"))
    // The file name is fixed, whatever declarations are asked for.
    assertEquals("Export_OASIS_Declarations.csv", (Json.parse(reply) \ "file" \ "filename").as[String])
    assertEquals(Seq("Enquete test;2023;EXPL-B;990402;PT-B;Point B;84901;DC-B;SN-DC-B;1;2.0"), csvLines(reply).tail)
    // An empty id list gives 404.
    assertEquals("""{"error":404}""", call(EXPORT_DECLARATIONS_OASIS, Json.obj("idsDeclarations" -> Seq[Int](), "typeFile" -> "csv")))
  }
}
