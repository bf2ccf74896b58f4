/*
 * Checks the Play JSON Reads from CommonReadUtil. Each one reads one or two named keys (id, ids,
 * id with user, user, code). It gives a JsError when a key is missing or holds the wrong JSON
 * type.
 */
package fr.belrabex.utils

import org.junit.Assert._
import org.junit.Test
import play.api.libs.json._

class CommonReadUtilTest {
  import CommonReadUtil._

  @Test def readsTheKeysTheSendersUse(): Unit = {
    assertEquals(15, Json.parse("""{"id": 15}""").as(idReads))
    assertEquals(Seq(1, 2), Json.parse("""{"ids": [1, 2]}""").as(idsRead))
    assertEquals(("bob", 7), Json.parse("""{"id": 7, "user": "bob"}""").as(idAndUserReads))
    assertEquals("bob", Json.parse("""{"user": "bob"}""").as(userReads))
    assertEquals("X12", Json.parse("""{"code": "X12"}""").as(codeReads))
  }

  @Test def missingOrMistypedKeysGiveJsError(): Unit = {
    assertTrue(Json.parse("""{"ids": 15}""").validate(idReads).isError)
    // A numeric string is not converted: "15" fails where 15 succeeds.
    assertTrue(Json.parse("""{"id": "15"}""").validate(idReads).isError)
    assertTrue(Json.parse("""{"id": [1]}""").validate(idsRead).isError)
    // idAndUserReads needs both keys, and either one alone fails.
    assertTrue(Json.parse("""{"id": 7}""").validate(idAndUserReads).isError)
    assertTrue(Json.parse("""{"user": "bob"}""").validate(idAndUserReads).isError)
    assertTrue(Json.parse("{}").validate(userReads).isError)
    assertTrue(Json.parse("{}").validate(codeReads).isError)
  }

  /**
   * With CommonReadUtil._ in scope, validate[Int] on a bare 5 still gives 5, so the import does
   * not change how a plain number is read.
   */
  @Test def wildcardImportLeavesBareNumbersToPlayJson(): Unit =
    // EventsController and IrrigationController import CommonReadUtil._ and read a bare number.
    assertEquals(Some(5), Json.parse("5").validate[Int].asOpt)
}
