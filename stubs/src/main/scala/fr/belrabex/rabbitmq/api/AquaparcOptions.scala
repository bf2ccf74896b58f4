// Stands in for the maker's messaging library (fr.belrabex.rabbitmq): type of the RPC2 table's last element, always None.
package fr.belrabex.rabbitmq.api

trait AquaparcOptions
