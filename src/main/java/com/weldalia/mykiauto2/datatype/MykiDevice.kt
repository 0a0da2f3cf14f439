/*
 * Holds one device's id, nickname, API URL and phone, all nullable.
 */
package com.weldalia.mykiauto2.datatype

class MykiDevice(var id: String?, var nickname: String?, var apiUrl: String?, var phone: String?)
