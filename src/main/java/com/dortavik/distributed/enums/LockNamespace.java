/*
 * Enumerates the named lock namespaces offered as LockEntityName values, each carrying a flag set
 * through the Lombok all-args constructor and exposed by a generated getter. Only SPOT_DISCOUNT
 * and BOOK_USER set the flag to true; every other constant passes false.
 */
package com.dortavik.distributed.enums;

import com.dortavik.zoom.util.lock.enums.LockEntityName;
import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum LockNamespace implements LockEntityName {
  CONSIGNMENT_BOOK(false),
  FSC_METADATA(false),
  FAILED_CONSIGNMENT_BOOK(false),
  PINCODE_UPDATE_NS(false),
  CLIENT_CONSIGNMENT_RETAG_NS(false),
  CLIENT_CODE_NS(false),
  CLIENT_DISCOUNT(false),
  SPOT_DISCOUNT(true),
  CONTRACT_CUSTOM_FIELD_DEFINITION(false),
  POLICY_ISSUE(false),
  KAFKA_EVENT(false),
  INVOICE_CREATION_ACK(false),
  TRIP_BOOK(false),
  CMS_TASK(false),
  CONTRACT_RECTIFIED(false),
  CONTRACT_SAMPLE_DOCUMENT(false),
  LANE_IMPORT(false),
  LANE_EXPIRE(false),
  E_POD_CREATION(false),
  INVOICE_TASK(false),
  NOTE_CREATION(false),
  NOTE_REJECTION(false),
  CHANGE_LOG_CREATION(false),
  BOOK_USER(true),
  HANDOVER(false),
  CREDIT_LIMIT(false),
  DUE_DETAIL_REFRESH_LOCK(false),
  SCHEDULE_TASK(false),
  CONSIGNMENT_DETAIL(false),
  RLH_FEEDER_UPSERT(false),
  RLH_FEEDER_BOOK(false),
  CHARGE_AGGREGATION_TASK(false),
  CONSIGNMENT_AGGREGATION(false),
  FUEL_PROVISION(false),
  INVOICE_NUMBER_UPDATE(false),
  CONTRACTING_ERROR(false);

  /**
   * Fixed per constant at declaration and read through the generated isNullKeysAllowed getter.
   */
  private final boolean nullKeysAllowed;
}
