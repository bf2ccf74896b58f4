/*
 * Checks the declaration routes end to end. Each test sends a JSON message through send, then
 * checks the reply or reads the rows left behind with strings. The @Before method runs the
 * one-time setUp and gets the controller from the test app before anything is sent. Tests that
 * write rows first delete or recreate them, so a rerun sees the same data.
 */
import AgriModuleTestData._
import anorm._
import fr.belrabex.rabbitmq.api.constant.AgriRouting._
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json._

/** The routes of DeclarationModuleController, sent through RabbitMQ on the rows of AgriModuleTestData. */
class AgriDeclarationModuleTest {
  @Before def serve(): Unit = {
    setUp
    TestApp.instance[DeclarationModuleController]
  }

  /**
   * Reads the first column of each row as text, which is why the queries below join values with
   * ||.
   */
  private def strings(sql: String): Seq[String] = db.withConnection { implicit c => SQL(sql).as(SqlParser.scalar[String].*) }

  /**
   * Empties survey 920001's updated contributors so that the replies and row counts below start
   * from nothing.
   */
  private def noContributor(): Unit = exec("delete from agri_declarations_intervenants_maj where enqueteid = 920001")

  /**
   * Every call targets the same survey, exploitation and contributor ids; only the name differs.
   */
  private def contributor(name: String) = Json.obj("surveyId" -> 920001, "idExploitation" -> 920001, "idContributor" -> 920001,
    "contactType" -> 1, "name" -> name)

  /**
   * Declaration 920001 comes from setUp with derniereetape 3. Id 920999 has no row and gets 404.
   */
  @Test def readsADeclarationOr404(): Unit = {
    val declaration = send(AGRI_DECLARATION_READ, Json.obj("id" -> 920001))
    assertEquals((920001, 920001, 3), ((declaration \ "idExploitation").as[Int], (declaration \ "idContributor").as[Int], (declaration \ "lastStep").as[Int]))
    assertEquals(404, (send(AGRI_DECLARATION_READ, Json.obj("id" -> 920999)) \ "error").as[Int])
  }

  @Test def readsTheDeclarationOfAnExploitation(): Unit = {
    assertEquals(920001, (send(AGRI_DECLARATION_EXPLOITATION_READ, Json.obj("user" -> "agri", "id" -> 920001)) \ "idDeclaration").as[Int])
    assertEquals(404, (send(AGRI_DECLARATION_EXPLOITATION_READ, Json.obj("user" -> "agri", "id" -> 920998)) \ "error").as[Int])
  }

  /**
   * Expects one point and 5000 requested from usage 920001, plus 4000 attributed and 3500
   * authorized from its volume row, all made by setUp.
   */
  @Test def readsTheLastDeclarationWithItsStats(): Unit = {
    val stats = send(AGRI_LAST_DECLARATION_EXPLOITATION_READ, Json.obj("id" -> 920001))
    assertEquals((1, 5000.0, 4000.0, 3500.0), ((stats \ "nbPoints").as[Int], (stats \ "requestedVolume").as[Double],
      (stats \ "attributedVolume").as[Double], (stats \ "authorizedVolume").as[Double]))
    assertEquals(404, (send(AGRI_LAST_DECLARATION_EXPLOITATION_READ, Json.obj("id" -> 920998)) \ "error").as[Int])
  }

  /**
   * Exploitation 920001 has the single declaration of survey 920001, whose year is 2023.
   */
  @Test def readsTheDeclarationsOfAnExploitationWithTheirStats(): Unit =
    assertEquals(Seq(2023), send(AGRI_DECLARATIONS_EXPLOITATION_READ, Json.obj("id" -> 920001)).as[Seq[JsValue]].map(d => (d \ "year").as[Int]))

  @Test def updatesADeclaration(): Unit = {
    // Recreates declaration 920020 at step 1 so that each run starts from the same row.
    exec("delete from agri_declarations where id = 920020",
      "insert into agri_declarations (id, codeexploitation, enqueteid, derniereetape) values (920020, 920009, 920001, 1)")
    val declaration = Json.obj("idDeclaration" -> 920020, "idExploitation" -> 920009, "lastStep" -> 4, "comment" -> "complete")
    assertEquals(1, (send(AGRI_DECLARATION_UPDATE, Json.obj("user" -> "agri", "declaration" -> declaration)) \ "update").as[Int])
    val read = send(AGRI_DECLARATION_READ, Json.obj("id" -> 920020))
    // updateLogin takes the user field of the update message.
    assertEquals((4, "complete", "agri"), ((read \ "lastStep").as[Int], (read \ "comment").as[String], (read \ "updateLogin").as[String]))
    // An unknown declaration gives 404, and one without idExploitation fails validation with 400.
    assertEquals(404, (send(AGRI_DECLARATION_UPDATE, Json.obj("user" -> "agri", "declaration" -> (declaration + ("idDeclaration" -> JsNumber(920999))))) \ "error").as[Int])
    assertEquals(400, (send(AGRI_DECLARATION_UPDATE, Json.obj("user" -> "agri", "declaration" -> (declaration - "idExploitation"))) \ "error").as[Int])
  }

  @Test def readsTheContributorsUpdatedInASurvey(): Unit = {
    noContributor()
    send(AGRI_DECLARATION_INTERVENANT_UPDATE, contributor("Lu"))
    assertEquals(Seq("Lu"), send(AGRI_DECLARATION_INTERVENANT_ALL_READ, Json.obj("id" -> 920001)).as[Seq[JsValue]].map(c => (c \ "name").as[String]))
  }

  @Test def replacesAnUpdatedContributor(): Unit = {
    noContributor()
    assertEquals(JsNumber(1), send(AGRI_DECLARATION_INTERVENANT_UPDATE, contributor("Premier")))
    // The second send with the same ids returns 2, yet leaves a single row, now named Second.
    assertEquals(JsNumber(2), send(AGRI_DECLARATION_INTERVENANT_UPDATE, contributor("Second")))
    assertEquals(Seq("Second"), strings("select nom from agri_declarations_intervenants_maj where enqueteid = 920001"))
  }

  @Test def updatesSeveralContributorsWithTemporaryCodes(): Unit = {
    noContributor()
    val created = Json.obj("surveyId" -> 920001, "mode" -> "c", "name" -> "Nouveau")
    // The created contributor has no idContributor and mode c; it is the one row given a temporary
    // code.
    assertEquals(JsNumber(2), send(AGRI_DECLARATION_INTERVENANTS_UPDATE, Json.obj("contributors" -> Seq(contributor("Un"), created))))
    assertEquals(Seq("Nouveau", "Un"), strings("select nom from agri_declarations_intervenants_maj where enqueteid = 920001 order by nom"))
    assertEquals(1, strings("select nom from agri_declarations_intervenants_maj where enqueteid = 920001 and codetemp is not null").size)
  }

  @Test def estimatesTheVolumeOfAUsage(): Unit = {
    val usage = Json.obj("idCulture" -> 920001, "area" -> 3, "requestYear" -> 2023)
    // The reference of crop 920001 on sub-UGE 920002 gives 600 per ha, so 3 ha gives 3 × 600 =
    // 1800. On UGE 920001 no reference matches, and the reply is null.
    assertEquals(1800.0, send(AGRI_ESTIMATED_VOLUME_CALCULATION, Json.obj("uge" -> 920002, "usage" -> usage)).as[Double], 0.001)
    assertEquals(JsNull, send(AGRI_ESTIMATED_VOLUME_CALCULATION, Json.obj("uge" -> 920001, "usage" -> usage)))
  }

  @Test def validatesDeclarationsWithTheirVolumes(): Unit = {
    // Deletes, then creates, declaration 920030 and usage 920030 with 900 requested, so reruns
    // start clean.
    exec("delete from agri_declarations where id = 920030", "delete from agri_prel_usages_previ where idusageprevi = 920030",
      "insert into agri_declarations (id, codeexploitation, enqueteid) values (920030, 920009, 920030)",
      """insert into agri_prel_usages_previ (idusageprevi, codeinstallation, idexploitation, enqueteid, anneedemande, volumedemandeannuel)
         values (920030, 920001, 920009, 920030, 2023, 900)""")
    val message = Json.obj("declarationIds" -> Seq(Json.obj("idDeclaration" -> 920030, "comment" -> "validee")),
      "declarationVolumes" -> Seq(Json.obj("idProvisionalUsage" -> 920030, "attributedVolume" -> 800, "authorizedVolume" -> 700)),
      "idSurvey" -> 920030, "user" -> "agri")
    // One declaration and one volume were sent, and the reply counts 2 updates.
    assertEquals(2, (send(AGRI_DECLARATIONS_VALIDATE, message) \ "update").as[Int])
    assertEquals(Seq("validee"), strings("select commentaires from agri_declarations where id = 920030"))
    // The volume row joins the 900 requested by the usage with the 800 and 700 sent, and with the
    // sending user.
    assertEquals(Seq("900 800 700 agri"), strings(
      "select volumedemande || ' ' || volumeattribue || ' ' || volumeautorise || ' ' || loginautorisation from agri_prel_volumes where idusageprevi = 920030"))
  }
}
