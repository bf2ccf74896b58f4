/*
 * Tests the quality routing keys for operations, samples and campaigns through the shared send
 * helper. Each test uses qualitometers it makes itself, so numbers such as the first operation or
 * sample can be checked as 1. Errors come back as JSON with an `error` code: 400 when required ids
 * are missing, 404 for a number that doesn't exist, and 500 in the cases asserted below. Several
 * tests write extra columns with SQL before reading, to see how database fields map to reply
 * fields.
 */
import anorm._
import fr.belrabex.rabbitmq.api.constant.QualityRouting._
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.{JsValue, Json}

/** The operations, samples and campaigns of the quality service, on qualitometers made by each test. */
class QualityOperationTest {
  import QualityTestData._

  @Test def operationCreateNumbersTheOperationsOfEachQualitometer(): Unit = {
    val (id, _) = qualitometer()
    // Operation numbers start at 1 for a new qualitometer and go up by one; the second call also
    // passes an hour.
    assertEquals(1, operation(id, "2020-03-05"))
    assertEquals(2, operation(id, "2020-04-01", Some("2020-04-01T10:30:00")))
    // the same date and hour, producer and support: not created again
    assertEquals(500, (send(OPERATION_CREATE, Json.obj("dateStart" -> "2020-03-05", "qualitometer" -> id, "point" -> 1)) \ "error").as[Int])
    // Without `dateStart` the request is error 400.
    assertEquals(400, (send(OPERATION_CREATE, Json.obj("qualitometer" -> id)) \ "error").as[Int])
  }

  @Test def operationReadGivesTheOperationWithItsSampleOr404(): Unit = {
    val (id, _) = qualitometer()
    val operationId = operation(id, "2020-03-05")
    sample(id, operationId, "2020-03-05")
    // Lab columns are set directly in the table, to check that they come back as `laboratoryId`
    // and `analysisNumber`.
    update(SQL"update prelevements set codelaboprincipal = 12, numlaboprincipal = 'L-7' where codequalitometre = $id")
    val reply = send(STATION_OPERATION_READ, Json.obj("id" -> operationId, "qualitometer" -> id))
    assertEquals(operationId, (reply \ "id").as[Int])
    assertEquals(id, (reply \ "qualitometer").as[Int])
    assertEquals(12, (reply \ "laboratoryId").as[Int])
    assertEquals("L-7", (reply \ "analysisNumber").as[String])
    // The next number has no operation yet, so the read gives 404; without `qualitometer` it gives
    // 400.
    assertEquals(404, (send(STATION_OPERATION_READ, Json.obj("id" -> (operationId + 1), "qualitometer" -> id)) \ "error").as[Int])
    assertEquals(400, (send(STATION_OPERATION_READ, Json.obj("id" -> operationId)) \ "error").as[Int])
  }

  @Test def operationAllReadGivesTheOperationsOfTheQualitometer(): Unit = {
    val (id, _) = qualitometer()
    val first = operation(id, "2020-03-05")
    val second = operation(id, "2020-04-01")
    sample(id, first, "2020-03-05")
    update(SQL"update prelevements set numlaboprincipal = 'L-1' where codequalitometre = $id and codeoperation = $first")
    val reply = send(STATION_QUALITOMETER_OPERATION_ALL_READ, Json.obj("id" -> id)).as[Seq[JsValue]]
    // Compared as a set, since the reply order isn't asserted.
    assertEquals(Set(first, second), reply.map(op => (op \ "id").as[Int]).toSet)
    // After sorting by id, only the first operation has a sample with a lab number; the second
    // gives none.
    assertEquals(Seq(Some("L-1"), None), reply.sortBy(op => (op \ "id").as[Int]).map(op => (op \ "analysisNumber").asOpt[String]))
    assertEquals(400, (send(STATION_QUALITOMETER_OPERATION_ALL_READ, Json.obj()) \ "error").as[Int])
  }

  @Test def operationUpdateChangesTheOperationAndItsSample(): Unit = {
    val (id, _) = qualitometer()
    val operationId = operation(id, "2020-03-05")
    sample(id, operationId, "2020-03-05")
    val read = send(STATION_OPERATION_READ, Json.obj("id" -> operationId, "qualitometer" -> id)).as[play.api.libs.json.JsObject]
    // `++` replaces the three fields in the read object and keeps its ids.
    val changed = read ++ Json.obj("comment" -> "turbid", "producerRef" -> "REF-9", "fraction" -> "23")
    // The reply counts two updated rows, the operation and its sample.
    assertEquals(2, (send(STATION_QUALITOMETER_OPERATION_UPDATE, Json.obj("operation" -> changed, "user" -> "tester")) \ "update").as[Int])
    val after = send(STATION_OPERATION_READ, Json.obj("id" -> operationId, "qualitometer" -> id))
    assertEquals("turbid", (after \ "comment").as[String])
    assertEquals("REF-9", (after \ "producerRef").as[String])
    // Without the ids in the operation, the reply is a message instead of a count.
    val missingIds = send(STATION_QUALITOMETER_OPERATION_UPDATE, Json.obj("operation" -> Json.obj("comment" -> "x"), "user" -> "tester"))
    assertEquals("missing ids", (missingIds \ "message").as[String])
  }

  @Test def operationFieldUpdateChangesTheOperationOfItsQualitometerOnly(): Unit = {
    val ((first, _), (second, _)) = (qualitometer(), qualitometer())
    // Both new qualitometers get operation 1, so only the qualitometer id tells them apart.
    assertEquals(Seq(1, 1), Seq(first, second).map(operation(_, "2020-03-05")))
    // Sets one column, named as a string, on operation 1 of the first qualitometer.
    TestApp.instance[dao.itf.OperationDao].update("commentaires", "changed", first, 1)
    // The second qualitometer's comment stays empty.
    assertEquals(Seq(Some("changed"), None), Seq(first, second).map(q => TestApp.instance[play.api.db.Database].withConnection {
      implicit c => SQL"select commentaires from qualitometres_points_operations where codequalitometre = $q".as(SqlParser.scalar[String].singleOpt)
    }))
  }

  @Test def operationValidationSetsTheFieldsOfOperationSampleAndAnalyses(): Unit = {
    val (id, code) = qualitometer()
    val operationId = operation(id, "2020-03-05")
    val sampleId = sample(id, operationId, "2020-03-05")
    analysesTable(code)
    // Each station's analyses live in their own quoted table, named from the lower-cased code and
    // spliced raw with `#$`.
    update(SQL"""insert into #${"\"analyses_" + code.toLowerCase + "\""} (numanalyse, numprelevement, codequalitometre, codeparametre)
                 values (1, $sampleId, $id, '1340')""")
    // One item per operation to validate, naming its qualitometer both by id and by code.
    val validation = Json.arr(Json.obj("qualitometerId" -> id, "operationId" -> operationId, "qualitometerCode" -> code,
      "producer" -> 44, "status" -> 2, "qualification" -> 1, "support" -> 3))
    // operation (producer, status, qualification, support) + sample (producer, support) + analysis
    assertEquals(3, (send(STATION_QUALITOMETER_OPERATION_VALIDATION_UPDATE, validation) \ "update").as[Int])
    val op = send(STATION_OPERATION_READ, Json.obj("id" -> operationId, "qualitometer" -> id))
    assertEquals(44, (op \ "producer").as[Int])
    assertEquals(2, (op \ "status").as[Int])
    assertEquals(3, (op \ "support").as[Int])
    // The sample got the support too, read back here as a string.
    assertEquals("3", (send(QUALITOMETER_SAMPLE_READ, Json.obj("qualitometer" -> id, "id" -> sampleId)) \ "support").as[String])
    // An object holding only `qualitometerId` is error 400.
    assertEquals(400, (send(STATION_QUALITOMETER_OPERATION_VALIDATION_UPDATE, Json.obj("qualitometerId" -> id)) \ "error").as[Int])
  }

  @Test def operationsByCampaignGiveTheAnalysesOfTheCampaignParameters(): Unit = {
    val (id, code) = qualitometer()
    val campaign = nextId("campagnes", "codecampagne")
    val login = "q" + unique
    // A user row with `isadmin` set to '0', recorded on the campaign below.
    update(SQL"insert into utilisateurs (login, isadmin) values ($login, '0')")
    update(SQL"insert into campagnes (codecampagne, libelle, loginmaj) values ($campaign, 'Spring', $login)")
    // The qualitometer joins the campaign as a site of type 3, and the campaign lists only
    // parameter 1340.
    update(SQL"insert into campagnes_sites (codecampagne, codesite, typestation) values ($campaign, $id, 3)")
    update(SQL"insert into campagnes_parametres (codecampagne, codeparametre) values ($campaign, '1340')")
    val operationId = operation(id, "2020-03-05")
    // Links the operation to the campaign.
    update(SQL"update qualitometres_points_operations set codecampagne = $campaign where codequalitometre = $id")
    val sampleId = sample(id, operationId, "2020-03-05")
    analysesTable(code)
    update(SQL"""insert into #${"\"analyses_" + code.toLowerCase + "\""} (numanalyse, numprelevement, codequalitometre, codeparametre, resultat)
                 values (1, $sampleId, $id, '1340', 12.5), (2, $sampleId, $id, '1301', 7)""")
    val reply = send(QUALITOMETER_OPERATION_BY_CAMPAIGN_ALL_READ, Json.obj("id" -> campaign, "user" -> login)).as[Seq[JsValue]]
    // One entry for the operation, holding only the 1340 analysis.
    assertEquals(1, reply.size)
    assertEquals(operationId, (reply.head \ "operation" \ "id").as[Int])
    assertEquals(Seq("1340"), (reply.head \ "analysis").as[Seq[JsValue]].map(a => (a \ "parameter").as[String]))
    // An unknown user sees no operations, and a request without `user` is error 500.
    assertEquals(Seq(), send(QUALITOMETER_OPERATION_BY_CAMPAIGN_ALL_READ, Json.obj("id" -> campaign, "user" -> "nobody")).as[Seq[JsValue]])
    assertEquals(500, (send(QUALITOMETER_OPERATION_BY_CAMPAIGN_ALL_READ, Json.obj("id" -> campaign)) \ "error").as[Int])
  }

  @Test def sampleCreateNumbersTheSamplesOfEachQualitometer(): Unit = {
    val (id, _) = qualitometer()
    val operationId = operation(id, "2020-03-05")
    // Sample numbers also start at 1 for each qualitometer, whatever the date.
    assertEquals(1, sample(id, operationId, "2020-03-05"))
    assertEquals(2, sample(id, operationId, "2020-03-06"))
    // Without `operation` the request is error 400.
    assertEquals(400, (send(SAMPLE_CREATE, Json.obj("qualitometer" -> id, "startDate" -> "2020-03-05")) \ "error").as[Int])
  }

  @Test def sampleReadGivesTheSampleOr404(): Unit = {
    val (id, _) = qualitometer()
    val operationId = operation(id, "2020-03-05")
    val sampleId = sample(id, operationId, "2020-03-05T09:15:00")
    val reply = send(QUALITOMETER_SAMPLE_READ, Json.obj("qualitometer" -> id, "id" -> sampleId))
    assertEquals(operationId, (reply \ "operation").as[Int])
    assertEquals(id, (reply \ "qualitometer").as[Int])
    // The next sample number doesn't exist, so the read gives 404; without `id` it gives 400.
    assertEquals(404, (send(QUALITOMETER_SAMPLE_READ, Json.obj("qualitometer" -> id, "id" -> (sampleId + 1))) \ "error").as[Int])
    assertEquals(400, (send(QUALITOMETER_SAMPLE_READ, Json.obj("qualitometer" -> id)) \ "error").as[Int])
  }

  @Test def samplesByStationGiveTheSamplesOfTheQualitometer(): Unit = {
    val (id, _) = qualitometer()
    val (other, _) = qualitometer()
    sample(id, operation(id, "2020-03-05"), "2020-03-05")
    sample(id, operation(id, "2020-04-05"), "2020-04-05")
    // The other qualitometer also has a sample numbered 1, and it must not be listed.
    sample(other, operation(other, "2020-03-05"), "2020-03-05")
    val reply = send(SAMPLE_BY_STATION_ALL_READ, Json.obj("id" -> id)).as[Seq[JsValue]]
    assertEquals(Set(1, 2), reply.map(s => (s \ "id").as[Int]).toSet)
    // Without `id` the request is error 400.
    assertEquals(400, (send(SAMPLE_BY_STATION_ALL_READ, Json.obj()) \ "error").as[Int])
  }

  /** A qualitometer with a quality campaign (sites of type 3) and a campaign of another station type; returns their ids. */
  private def campaigns(): (Int, Int, Int) = {
    val (id, _) = qualitometer()
    val campaign = nextId("campagnes", "codecampagne")
    // The second id is the first plus one, so both are above the current maximum.
    update(SQL"insert into campagnes (codecampagne, libelle) values ($campaign, 'Summer'), (${campaign + 1}, 'Piezo')")
    // Both campaigns list the same site; only the station type differs.
    update(SQL"insert into campagnes_sites (codecampagne, codesite, typestation) values ($campaign, $id, 3), (${campaign + 1}, $id, 1)")
    (id, campaign, campaign + 1)
  }

  @Test def campaignAllReadGivesTheCampaignsOfQualitometers(): Unit = {
    val (_, quality, other) = campaigns()
    val all = send(QUALITOMETER_CAMPAIGN_ALL_READ, Json.obj()).as[Seq[JsValue]].map(c => (c \ "id").as[Int])
    // Only campaigns with a type-3 site appear among all qualitometer campaigns.
    assertTrue(all.contains(quality))
    assertFalse(all.contains(other))
  }

  @Test def campaignReadGivesTheCampaignsOfTheQualitometer(): Unit = {
    val (id, _, _) = campaigns()
    val ofStation = send(QUALITOMETER_CAMPAIGN_READ, Json.obj("id" -> id)).as[Seq[JsValue]]
    // Only the type-3 campaign is given for this qualitometer.
    assertEquals(Seq("Summer"), ofStation.map(c => (c \ "name").as[String]))
    // A non-numeric id is error 400.
    assertEquals(400, (send(QUALITOMETER_CAMPAIGN_READ, Json.obj("id" -> "x")) \ "error").as[Int])
  }
}
