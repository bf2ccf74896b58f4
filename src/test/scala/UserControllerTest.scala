/*
 * Drives the user endpoints over real HTTP against the shared application. Login with Basic
 * credentials issues a JWT stored in utilisateurs.token, check and logout test that token, reset
 * and initPassword set a reset key, and updatePassword consumes it. The companion object serves
 * the application on a free port, sends requests, creates users by SQL each with a fresh contact,
 * and reads their columns back. Each test makes its own user with a random login, so failure
 * counters and tokens start from a known state.
 */
import java.net.{HttpURLConnection, URL}
import java.util.{Base64, UUID}

import anorm._
import fr.belrabex.rabbitmq.api.Broker
import fr.belrabex.rabbitmq.api.constant.MailRouting
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test
import play.api.db.Database
import play.api.libs.json.{JsValue, Json}
import play.core.server.{AkkaHttpServer, ServerConfig}

import scala.concurrent.duration.DurationInt
import scala.concurrent.{Await, ExecutionContext, Future}
import scala.io.Source

object UserControllerTest {
  /** The running application served over HTTP on a free port, as ./start serves it. */
  lazy val port: Int = AkkaHttpServer.fromApplication(TestApp.app, ServerConfig(port = Some(0), address = "127.0.0.1")).httpPort.get

  /**
   * Referencing port starts the server on first use. The body, when given, is sent as UTF-8 JSON;
   * for codes of 400 and up the error stream is read, since the input stream is not available
   * then, and a missing stream gives an empty body.
   */
  def call(method: String, path: String, headers: Map[String, String] = Map(), body: Option[String] = None): (Int, String) = {
    val c = new URL(s"http://127.0.0.1:$port$path").openConnection().asInstanceOf[HttpURLConnection]
    c.setRequestMethod(method)
    headers.foreach { case (k, v) => c.setRequestProperty(k, v) }
    body.foreach { b =>
      c.setDoOutput(true)
      c.setRequestProperty("Content-Type", "application/json")
      c.getOutputStream.write(b.getBytes("UTF-8"))
    }
    val in = if (c.getResponseCode < 400) c.getInputStream else c.getErrorStream
    (c.getResponseCode, Option(in).map(Source.fromInputStream(_, "UTF-8").mkString).getOrElse(""))
  }

  /**
   * Basic credentials: "login:password" in UTF-8, Base64 encoded.
   */
  def basic(login: String, password: String) = Map("Authorization" -> ("Basic " + Base64.getEncoder.encodeToString(s"$login:$password".getBytes("UTF-8"))))

  def db: Database = TestApp.instance[Database]

  /** A new user with its own contact; returns its login. */
  def newUser(password: String, email: Option[String] = Some("user@example.org"), prefix: String = "u"): String = db.withConnection { implicit c =>
    val login = prefix + UUID.randomUUID().toString.take(8)
    // The contact id is the largest one plus one, 1 on an empty table.
    val contact = SQL"select coalesce(max(codecontact), 0) + 1 from contacts".as(SqlParser.scalar[Int].single)
    SQL"insert into contacts (codecontact, nom, email) values ($contact, ${"Contact " + login}, $email)".executeUpdate()
    // The password is stored as given and the failure counter starts at 0, so the counts asserted
    // later are exact.
    SQL"insert into utilisateurs (login, password, codecontact, nbessaisconnexion) values ($login, $password, $contact, 0)".executeUpdate()
    login
  }

  def column(login: String, name: String): Option[String] = db.withConnection { implicit c =>
    // The column name is spliced in with #$ and cast to text, so any column reads as an
    // Option[String], with NULL as None.
    SQL"select #$name::text from utilisateurs where login = $login".as(SqlParser.get[Option[String]](1).single)
  }

  def login(login: String, password: String): String = {
    // A good login answers 200 with the token as a JSON string.
    val (code, body) = call("GET", "/user/login", basic(login, password))
    assertEquals(200, code)
    Json.parse(body).as[String]
  }

  /** Payload of a JWT. */
  def payload(token: String): JsValue = Json.parse(Base64.getUrlDecoder.decode(token.split("\\.")(1)))
}

class UserControllerTest {
  import UserControllerTest._

  @Test def loginGivesATokenStoredForTheUserThatExpiresIn12Hours(): Unit = {
    val user = newUser("pw1")
    val token = login(user, "pw1")
    assertEquals(Some(token), column(user, "token"))
    assertEquals(user, (payload(token) \ "login").as[String])
    val exp = (payload(token) \ "exp").as[Long]
    // exp is in seconds, so the expected time is divided by 1000 and a minute of slack is allowed.
    val in12h = new DateTime().plusHours(12).getMillis / 1000
    assertTrue(s"exp $exp is in seconds, 12 hours from now", math.abs(exp - in12h) < 60)
  }

  @Test def loginRefusesAWrongPasswordAnUnknownLoginAndNoHeader(): Unit = {
    val user = newUser("pw1")
    assertEquals(401, call("GET", "/user/login", basic(user, "wrong"))._1)
    // One wrong password raises the failure counter from 0 to 1.
    assertEquals(Some("1"), column(user, "nbessaisconnexion"))
    assertEquals(401, call("GET", "/user/login", basic("nobody-" + user, "pw1"))._1)
    assertEquals(401, call("GET", "/user/login")._1)
  }

  @Test def loginTakesAPasswordWithAColonAndRefusesAHeaderWithoutOne(): Unit = {
    val user = newUser("pw:1")
    // A colon inside the password must still log in, so the header's credentials have to be split
    // at the first colon only.
    login(user, "pw:1")
    // Credentials with no colon at all are refused with 401.
    assertEquals(401, call("GET", "/user/login", Map("Authorization" -> ("Basic " + Base64.getEncoder.encodeToString(user.getBytes))))._1)
  }

  @Test def failedLoginsAtTheSameTimeAreAllCounted(): Unit = {
    val user = newUser("pw1")
    val pool = java.util.concurrent.Executors.newFixedThreadPool(4)
    implicit val callers: ExecutionContext = ExecutionContext.fromExecutor(pool)
    // Four wrong logins run at once on four threads; the pool is shut down in finally even if a
    // call fails.
    try Await.result(Future.sequence((1 to 4).map(_ => Future(call("GET", "/user/login", basic(user, "wrong"))))), 1.minute) finally pool.shutdown()
    // All four failures are counted, so none of the concurrent increments may be lost.
    assertEquals(Some("4"), column(user, "nbessaisconnexion"))
  }

  @Test def checkAcceptsTheStoredTokenOnly(): Unit = {
    val user = newUser("pw1")
    val token = login(user, "pw1")
    // check reads the token from a header named "token", not from Authorization.
    assertEquals(200, call("GET", "/user/check", Map("token" -> s"Bearer $token"))._1)
    // Changing the last two characters gives a token that is not the stored one, so it is refused.
    assertEquals(401, call("GET", "/user/check", Map("token" -> s"Bearer ${token.dropRight(2)}xx"))._1)
    assertEquals(400, call("GET", "/user/check")._1)
  }

  @Test def logoutEndsTheSession(): Unit = {
    val user = newUser("pw1")
    val token = login(user, "pw1")
    // logout reads the token from the Authorization header as Bearer.
    assertEquals(200, call("GET", "/user/logout", Map("Authorization" -> s"Bearer $token"))._1)
    assertEquals(None, column(user, "token"))
    assertEquals(401, call("GET", "/user/check", Map("token" -> s"Bearer $token"))._1)
    // The token is gone after logout, so a second logout with it gets 400, while no header at all
    // gets 401.
    assertEquals(400, call("GET", "/user/logout", Map("Authorization" -> s"Bearer $token"))._1)
    assertEquals(401, call("GET", "/user/logout")._1)
    val urlSafe = newUser("pw1", prefix = "u??????")
    val urlSafeToken = login(urlSafe, "pw1")
    // The payload segment must contain '-' or '_', characters only the URL-safe Base64 alphabet
    // uses, so logout must accept such a token.
    assertTrue(urlSafeToken.split("\\.")(1).exists("-_".contains(_)))
    assertEquals(200, call("GET", "/user/logout", Map("Authorization" -> s"Bearer $urlSafeToken"))._1)
  }

  @Test def resetSendsTheMailWithTheResetKey(): Unit = {
    val user = newUser("pw1", Some("reset@example.org"))
    // A temporary queue is bound to MAIL_SEND before the request is made, so the mail message
    // published during the request is not missed.
    val channel = Broker.connection.createChannel()
    try {
      val queue = channel.queueDeclare().getQueue
      channel.queueBind(queue, Broker.TOPIC_EXCHANGE, MailRouting.MAIL_SEND)
      assertEquals(200, call("POST", "/user/reset", body = Some(Json.obj("login" -> user).toString))._1)
      val key = column(user, "resetpassword").get
      // Polls up to 50 times, sleeping 100 ms on an empty queue, and keeps the first message whose
      // text contains the stored reset key.
      val mail = (1 to 50).iterator.flatMap { _ =>
        val delivery = Option(channel.basicGet(queue, true))
        if (delivery.isEmpty) Thread.sleep(100)
        delivery
      }.map(d => Json.parse(d.getBody)).find(m => (m \ "message").as[String].contains(key))
      assertEquals(Some("reset@example.org"), mail.map(m => (m \ "to").as[String]))
    } finally channel.close()
    // An unknown login and a user with no email both get 404.
    assertEquals(404, call("POST", "/user/reset", body = Some(Json.obj("login" -> ("nobody-" + user)).toString))._1)
    assertEquals(404, call("POST", "/user/reset", body = Some(Json.obj("login" -> newUser("pw1", None)).toString))._1)
    // A body without "login" is refused with 400.
    assertEquals(400, call("POST", "/user/reset", body = Some("""{"name":"x"}"""))._1)
  }

  @Test def initPasswordSetsAKeyOnce(): Unit = {
    val user = newUser("pw1")
    assertEquals(200, call("POST", "/user/initPassword", body = Some(Json.obj("login" -> user).toString))._1)
    assertTrue(column(user, "resetpassword").isDefined)
    // A second initPassword finds the key already set and gets 409.
    assertEquals(409, call("POST", "/user/initPassword", body = Some(Json.obj("login" -> user).toString))._1)
    assertEquals(404, call("POST", "/user/initPassword", body = Some(Json.obj("login" -> ("nobody-" + user)).toString))._1)
  }

  @Test def updatePasswordWithTheResetKeyChangesThePassword(): Unit = {
    val user = newUser("pw1")
    val key = UUID.randomUUID().toString
    // The reset key is set by SQL, so this test covers only the update step.
    db.withConnection { implicit c => SQL"update utilisateurs set resetpassword = $key where login = $user".executeUpdate() }
    assertEquals(200, call("POST", "/user/updatePassword", body = Some(Json.obj("token" -> key, "password" -> "pw2").toString))._1)
    // The key is cleared once used, so the same key then gets 400.
    assertEquals(None, column(user, "resetpassword"))
    login(user, "pw2")
    assertEquals(401, call("GET", "/user/login", basic(user, "pw1"))._1)
    assertEquals(400, call("POST", "/user/updatePassword", body = Some(Json.obj("token" -> key, "password" -> "pw3").toString))._1)
  }
}
