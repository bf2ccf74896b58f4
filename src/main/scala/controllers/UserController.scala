/*
 * Handles user authentication over HTTP. Login checks Basic credentials and issues an HS256 JWT
 * stored against the user; check and logout compare incoming tokens with that stored one. Login
 * also counts failed attempts against a maximum read from the user DAO and refuses accounts whose
 * end date has passed. Reset and initPassword store a random UUID on the user and publish a mail
 * containing it; updatePassword finds the user by that UUID, sets the password and clears the
 * UUID. All actions except check run their blocking DAO calls inside a Future on the global
 * execution context.
 */
package controllers

import java.util.{Base64, UUID}
import javax.inject.Inject

import dao.rpc.{ContactDaoRPC, UserDaoRPC}
import dao.{InstallParameterDao, UserDao}
import domain.{LoginInput, PasswordInput}
import io.swagger.annotations._
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import pdi.jwt.{Jwt, JwtAlgorithm}
import play.api.Configuration
import play.api.libs.json.{JsError, Json}
import play.api.mvc.{Action, Controller}
import fr.belrabex.rabbitmq.api.application.utils.UserStatisticUtils
import fr.belrabex.rabbitmq.api.Producer
import fr.belrabex.rabbitmq.api.constant.{ApplicationStatisticRouting, MailRouting}
import fr.belrabex.rabbitmq.util.LogUtil

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future

import scala.util.{Failure, Properties, Success}

/**
 * Mixes in Producer, whose sendTopic publishes both the user statistics and the outgoing mail
 * messages.
 */
@Api(value = "/user")
class UserController @Inject()(userDao: UserDao,
							   installParameterDao: InstallParameterDao,
							   contactDaoRPC: ContactDaoRPC,
							   userDaoRPC: UserDaoRPC,
							   logUtil: LogUtil,
							   configuration: Configuration) extends Controller with Producer {
	/**
	 * Fixed header passed to Jwt.encode; it must agree with the HS256 algorithm that check and
	 * logout verify with.
	 */
	private val header = """{"alg":"HS256","typ":"JWT"}"""
	// tokens are signed with the application's secret, a setting (play.http.secret.key)
	private val secret = configuration.get[String]("play.http.secret.key")
	/**
	 * Formats the connection time written into the token payload.
	 */
	private val dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")
	/**
	 * Day-only pattern that endDateIsLater prints and re-parses to drop the time of day.
	 */
	private val dateSimpleFormatter = DateTimeFormat.forPattern("yyyy-MM-dd")

	// Compares the end date with today at day granularity (time of day is ignored)
	def endDateIsLater(endDate: DateTime): Boolean = {
		val endDateFormatString = dateSimpleFormatter.print(endDate)
		val nowFormatString = dateSimpleFormatter.print(DateTime.now())
		// Printing then parsing truncates both values to midnight, so an end date of 08:00 today
		// against a current time of 17:00 still returns true, while any time yesterday returns
		// false.
		val endDateFormatted = DateTime.parse(endDateFormatString)
		val nowDateFormatted = DateTime.parse(nowFormatString)
		endDateFormatted.isEqual(nowDateFormatted) || endDateFormatted.isAfter(nowDateFormatted)
	}

	@ApiOperation(nickname = "login", value = "Check if user exist with login and password", response = classOf[model.User], httpMethod = "GET")
	@ApiResponses(Array(
		new ApiResponse(code = 200, message = "The user is found"),
		new ApiResponse(code = 403, message = "The user is not found in database"),
		new ApiResponse(code = 401, message = "No Authorization header found")
	))
	/**
	 * Checks, in order: the header scheme, that the login exists, the attempt counter, the end
	 * date, and only then the password.
	 */
	def login = Action.async {
		implicit request => {
			Future {
				request.headers.get("Authorization") match {
					// Only the Basic scheme reaches credential checking; any other scheme falls to
					// the next case.
					case Some(auth: String) if auth.split(" ")(0) == "Basic" =>
						// The limit of 2 keeps colons inside the password, so "bob:a:b" gives
						// login bob and password "a:b"; with no colon at all, lift yields an empty
						// password.
						var userAuth = new String(Base64.getMimeDecoder.decode(auth.split(" ")(1))).split(":", 2)
						var login = userAuth(0)
						var password = userAuth.lift(1).getOrElse("")
						userDao.find(userAuth(0)) match {
							case Some(user) =>
								val maxAttempts = userDao.getMaximumConnexionAttempts()
								// With a maximum of 3, users with 0, 1 or 2 recorded failures may
								// try; at 3 the request gets 429 without the password being
								// checked.
								if (user.connexionAttempts.getOrElse(0) < maxAttempts) {
									if (user.endDate.isEmpty || endDateIsLater(user.endDate.get)) {
										userDao.auth(login, password) match {
											case Some(user) =>
												logUtil.info("User : " + user.login + " is logged")
												// Expiry is in epoch seconds, 12 hours ahead;
												// license lists the modules of install parameters
												// whose nbLicence is non-zero.
												val payload =
													Json.obj(
														"exp" -> (new DateTime().plusHours(12).getMillis / 1000),
														"login" -> user.login,
														"connection" -> dateFormatter.print(new DateTime),
														"license" -> Json.toJson(installParameterDao.find().filter(installParameter => installParameter.nbLicence != 0).map(i => i.module))
													)
												val token = Jwt.encode(header, payload.toString(), secret, JwtAlgorithm.HS256)
												// Storing the token is what check and logout compare
												// against, so a token from an earlier login stops
												// passing check.
												userDao.update(token, user.login)
												sendTopic(ApplicationStatisticRouting.STATISTIC_USER_CREATE, UserStatisticUtils.login(user.login, request.headers.get("Module").getOrElse("")))
												userDaoRPC.checkAllowSites(user.login)
												// Skips the write when there were no earlier
												// failures.
												if (user.connexionAttempts.getOrElse(0) > 0) {
													userDao.resetConnexionAttempts(login)
												}
												Ok(Json.toJson(token))
											case None =>
												logUtil.info("Unauthorized access for : " + login)
												userDao.incrementConnexionAttempt(login)
												// The counter was read before the increment, so with
												// a maximum of 3 and 2 earlier failures this failure
												// reaches the limit and returns 429 instead of 401.
												if (user.connexionAttempts.getOrElse(0) == maxAttempts - 1) {
													TooManyRequests
												} else {
													Unauthorized
												}
										}
									} else {
										// Reached when the end date is before today.
										logUtil.info("Unauthorized access for : " + login)
										Unauthorized
									}
								} else {
									logUtil.info("Too many access requests for user " + userAuth(0))
									TooManyRequests
								}
							case None =>
								logUtil.info("Unauthorized access for : " + userAuth(0))
								Unauthorized
						}
					case Some(auth: String) =>
						logUtil.info("Unauthorized access for : " + auth.split(" ")(0))
						Unauthorized
					case None =>
						logUtil.info("Unauthorized access")
						Unauthorized
					}
			}
		}
	}

	/**
	 * Reads the "token" header, not Authorization, expecting "Bearer <jwt>"; a wrong scheme or a
	 * token failing validation leaves login empty and yields 401.
	 */
	def check = Action {
		request => {
			request.headers.get("token") match {
				case Some(token: String) =>
					val tokenSplit = token.split(" ")
					val login =
						if ("Bearer" == tokenSplit.head && Jwt.isValid(tokenSplit(1), secret, Seq(JwtAlgorithm.HS256))) {
							Jwt.decode(tokenSplit(1), secret, Seq(JwtAlgorithm.HS256)).map(payload => (Json.parse(payload) \ "login").as[String]).getOrElse("")
						} else {
							""
						}
					// A token that verifies is still refused unless it equals the one stored at
					// the user's latest login.
					if (!login.isEmpty && userDao.getToken(login).equals(tokenSplit(1))) {
						Ok
					} else {
						logUtil.error("Unauthorized access for : " + login)
						Unauthorized
					}
				case None =>
					// A missing header gives 400 rather than 401.
					BadRequest
			}

		}
	}


	def logout = Action.async(request => Future {
		request.headers.get("Authorization") match {
			case Some(auth: String) if auth.split(" ")(0) == "Bearer" =>
				val token = auth.split(" ")(1)
				// The payload segment is decoded without any signature check; it is only used when
				// verification fails below.
				val payload = (new String(Base64.getUrlDecoder.decode(token.split("\\.")(1))))
				Jwt.decode(token, secret, Seq(JwtAlgorithm.HS256)) match {
					case Success(v) =>
						val username = (Json.parse(v) \ "login").as[String]
						// The DAO's count of rows logged out picks the reply: 0 gives 400, 1 gives
						// 200 and publishes a logout statistic.
						userDao.logout(auth.split(" ")(1)) match {
							case 0 =>
								logUtil.error("Bad request for user : " + username)
								BadRequest
							case 1 =>
								logUtil.info(username + " is logout")
								sendTopic(ApplicationStatisticRouting.STATISTIC_USER_CREATE, UserStatisticUtils.logout(username))
								Ok
						}
					case Failure(e) =>
						// Token can no longer be verified: log out the login read from its payload if this is the token stored for it
						val login = (Json.parse(payload) \ "login").as[String]
						if (token == userDao.getToken(login)) {
							userDao.logoutByLogin(login)
						}
						Ok
				}
			case Some(auth: String) =>
				logUtil.error("Unauthorized access for : " + auth.split(" ")(0))
				Unauthorized
			case None =>
				logUtil.error("Unauthorized access")
				Unauthorized
		}
	})

	/**
	 * Looks up the user, resolves the contact's email through the contact RPC, then stores a UUID
	 * reset token and mails it.
	 */
	def reset = Action.async(parse.json)(request => Future {
		val loginInput = request.body.validate[LoginInput]
		loginInput.fold(
			errors => {
				logUtil.info("Error to parse email input :" + "\n" + JsError.toJson(errors).toString())
				BadRequest
			},
			loginInput => {
				userDao.find(loginInput.login).map(user => {
					user.contactCode match {
						case Some(contactCode) =>
							val codeToInt = contactCode.toInt
							contactDaoRPC.getContact(codeToInt).email match {
								case Some(email) =>
									val uuid = UUID.randomUUID().toString
									// This UUID is the token updatePassword later looks up with
									// findByReset.
									userDao.resetPassword(loginInput.login, Some(uuid))
									var message = scala.io.Source.fromFile(getClass.getResource("/reset-password.html").toURI).getLines.mkString("")
									// The link base comes from the APPLICATION_URL environment
									// variable, or an empty string when it is unset.
									message = message.replace("{url}", Properties.envOrElse("APPLICATION_URL", ""))
									message = message.replace("{token}", uuid)
									val body = Json.obj(
										"message" -> message,
										"subject" -> "Mot de passe oublié ?",
										"from" -> "noreply@mail.example",
										"to" -> email,
										"isHtml" -> true
									)
									sendTopic(MailRouting.MAIL_SEND, body.toString())
									// Clears the failed-attempt counter, so an account that login
									// refused with 429 can log in again.
									userDao.resetConnexionAttempts(loginInput.login)
									Ok
								case None => NotFound
							}
						case None => NotFound
					}

				}).getOrElse(NotFound)
			})
	})

	/**
	 * Differs from reset: it returns 409 while a reset token is already pending, leaves the
	 * attempt counter alone, and also fills {login} and {name} in the template.
	 */
	def initPassword = Action.async(parse.json)(request => Future {
		val loginInput = request.body.validate[LoginInput]
		loginInput.fold(
			errors => {
				logUtil.info("Error to parse email input :" + "\n" + JsError.toJson(errors).toString())
				BadRequest
			},
			loginInput => {
				userDao.find(loginInput.login).map(user => {
					user.contactCode match {
						case Some(contactCode) =>
							val codeToInt = contactCode.toInt
							val contact = contactDaoRPC.getContact(codeToInt)
							contact.email match {
								case Some(email) =>
									user.resetPassword match {
										case Some(token) => Conflict
										case None =>
											val uuid = UUID.randomUUID().toString
											userDao.resetPassword(loginInput.login, Some(uuid))
											var message = scala.io.Source.fromFile(getClass.getResource("/init-password.html").toURI).getLines.mkString("")
											message = message.replace("{url}", Properties.envOrElse("APPLICATION_URL", ""))
											message = message.replace("{token}", uuid)
											message = message.replace("{login}", loginInput.login)
											message = message.replace("{name}", contact.name)
											val body = Json.obj(
												"message" -> message,
												"subject" -> "Initialiser votre mot de passe",
												"from" -> "noreply@mail.example",
												"to" -> email,
												"isHtml" -> true
											)
											sendTopic(MailRouting.MAIL_SEND, body.toString())
											Ok
									}
								case None => NotFound
							}
						case None => NotFound
					}
				}).getOrElse(NotFound)
			})
	})

	/**
	 * The token in the body is the UUID mailed by reset or initPassword; an unknown token gives
	 * 400.
	 */
	def updatePassword = Action.async(parse.json)(request => Future {
		val passwordInput = request.body.validate[PasswordInput]
		passwordInput.fold(
			errors => {
				logUtil.info("Error to parse password input :" + "\n" + JsError.toJson(errors).toString())
				BadRequest
			},
			passwordInput => {
				userDao.findByReset(passwordInput.token).map(user => {
					userDao.updatePassword(user.login, passwordInput.password)
					// Clearing the token after the update makes each mailed UUID usable once, and
					// lets initPassword issue a new one.
					userDao.resetPassword(user.login, None)
					Ok
				}).getOrElse(BadRequest)
			})
	})

}
