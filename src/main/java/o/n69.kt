package o

interface n69 {

    fun b(workName: m69)

    fun a(workSpecId: String): List<String>
}
