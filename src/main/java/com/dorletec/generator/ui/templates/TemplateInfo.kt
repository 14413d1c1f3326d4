package com.dorletec.generator.ui.templates

// 템플릿 한 개의 정보. adControl, products, subscriptions는 생략할 수 있다
data class TemplateInfo(
    val id: String,
    val title: String,
    val category: String,
    val description: String,
    val features: List<String>,
    val needs: List<String>,
    val network: Boolean,
    val source: String?,
    val adControl: String? = null,
    val products: List<String> = emptyList(),
    val subscriptions: List<String> = emptyList(),
)
