// Stands in for the maker's messaging library (fr.belrabex.rabbitmq): the one RabbitMQ connection and the plain AMQP RPC
// (request on RPC_EXCHANGE with reply-to and correlation id, reply to the default exchange) behind RPC, RPC2, Model and Producer.
package fr.belrabex.rabbitmq.api

import java.util.UUID
import java.util.concurrent.{ConcurrentHashMap, Executors}

import com.rabbitmq.client._
import com.typesafe.config.ConfigFactory
import play.api.Logger

import scala.collection.JavaConverters._
import scala.concurrent.{Future, Promise}
import scala.util.{Failure, Success, Try}

object Broker {
  val TOPIC_EXCHANGE = "TOPIC_EXCHANGE"
  private val DIRECT_REPLY_TO = "amq.rabbitmq.reply-to"
  private val logger = Logger("rabbitmq")

  /** Long handlers run here so that they do not hold each other up. */
  private val pool = Executors.newFixedThreadPool(8, (r: Runnable) => {
    val t = new Thread(r, "rabbitmq-handler"); t.setDaemon(true); t
  })

  lazy val connection: Connection = {
    val config = ConfigFactory.load()
    def setting(key: String, default: String) = if (config.hasPath(key)) config.getString(key) else default
    val factory = new ConnectionFactory()
    factory.setHost(setting("rabbitmq.host", "localhost"))
    factory.setPort(setting("rabbitmq.port", "5672").toInt)
    factory.setUsername(setting("rabbitmq.user", "guest"))
    factory.setPassword(setting("rabbitmq.password", "guest"))
    val c = factory.newConnection()
    val ch = c.createChannel()
    ch.exchangeDeclare(RoutingStore.RPC_EXCHANGE, BuiltinExchangeType.DIRECT, true)
    ch.exchangeDeclare(TOPIC_EXCHANGE, BuiltinExchangeType.TOPIC, true)
    ch.close()
    c
  }

  /** Declares the durable `queue`, binds it to `exchange` with each key and hands each delivery to `work` on the pool. */
  private def consume(queue: String, exchange: String, keys: Iterable[String])(work: (Channel, Delivery) => Unit): Unit = {
    val ch = connection.createChannel()
    ch.queueDeclare(queue, true, false, false, null)
    keys.foreach(ch.queueBind(queue, exchange, _))
    ch.basicConsume(queue, true, (_: String, d: Delivery) => pool.execute(() => work(ch, d)),
      new CancelCallback { def handle(tag: String): Unit = logger.error(s"Consumer of $queue cancelled") })
  }

  /** RPC server: each delivery goes to the handler of its routing key; its String goes back to reply-to. */
  def serve(queue: String, exchange: String, handlers: Map[String, Delivery => String]): Unit =
    consume(queue, exchange, handlers.keys) { (ch, d) =>
      val key = d.getEnvelope.getRoutingKey
      val reply = Try(handlers(key)(d)) match {
        case Success(s) => s
        case Failure(e) =>
          logger.error(s"Handler of $key failed", e)
          """{"error":500}"""
      }
      val props = d.getProperties
      if (props.getReplyTo != null) ch.synchronized {
        ch.basicPublish("", props.getReplyTo,
          new AMQP.BasicProperties.Builder().correlationId(props.getCorrelationId).contentType("application/json").build(),
          reply.getBytes("UTF-8"))
      }
    }

  /** Topic subscriber: `queue` is bound with the topic pattern `pattern`. */
  def subscribe(queue: String, pattern: String)(handle: Delivery => Unit): Unit =
    consume(queue, TOPIC_EXCHANGE, Seq(pattern)) { (_, d) =>
      Try(handle(d)).failed.foreach(e => logger.error(s"Topic handler of ${d.getEnvelope.getRoutingKey} failed", e))
    }

  /** AMQP headers with text values as Strings. */
  def headers(d: Delivery): Map[String, Any] =
    Option(d.getProperties.getHeaders).map(_.asScala.toMap).getOrElse(Map.empty[String, AnyRef]).map {
      case (k, v: LongString) => k -> v.toString
      case (k, v) => k -> v
    }

  private val pending = new ConcurrentHashMap[String, Promise[String]]()

  /** Channel for requests and topics; it also receives the replies (direct reply-to) and the unroutable returns. */
  private lazy val producerChannel: Channel = {
    val ch = connection.createChannel()
    ch.basicConsume(DIRECT_REPLY_TO, true, (_: String, d: Delivery) =>
      Option(pending.remove(d.getProperties.getCorrelationId)).foreach(_.success(new String(d.getBody, "UTF-8"))),
      new CancelCallback { def handle(tag: String): Unit = () })
    ch.addReturnListener((r: Return) => Option(pending.remove(r.getProperties.getCorrelationId))
      .foreach(_.failure(new IllegalStateException(s"No queue serves routing key ${r.getRoutingKey}"))))
    ch
  }

  def request(routingKey: String, message: String): Future[String] = {
    val id = UUID.randomUUID().toString
    val p = Promise[String]()
    pending.put(id, p)
    Try(producerChannel.synchronized {
      producerChannel.basicPublish(RoutingStore.RPC_EXCHANGE, routingKey, true,
        new AMQP.BasicProperties.Builder().correlationId(id).replyTo(DIRECT_REPLY_TO).contentType("application/json").build(),
        message.getBytes("UTF-8"))
    }).failed.foreach { e => pending.remove(id); p.tryFailure(e) }
    p.future
  }

  def publishTopic(routingKey: String, message: String): Unit = producerChannel.synchronized {
    producerChannel.basicPublish(TOPIC_EXCHANGE, routingKey,
      new AMQP.BasicProperties.Builder().contentType("application/json").build(), message.getBytes("UTF-8"))
  }
}
