package com.quaberel.ovulation.app.module.bean

/**
 * 服务器数据返回实体类
 */
data class TestPaperBean(val backObj: BackObj)
