/*
 * Holds a fixed catalog of self-contained single-page HTML mini apps for display and selection.
 * Each entry pairs a name, emoji and category with a full HTML document that buildPage builds from
 * a title, a body fragment and an inline script. All pages share one dark stylesheet, so the
 * fragments only supply markup and behaviour. The catalog is built once, when the object is first
 * used. Calling buildPage inside the property initializer works because functions do not depend on
 * the order in which properties are initialized.
 */
package app.core

object PageTemplates {

    /**
     * One catalog entry. Several entries share a category, so category can group them. For the
     * built-in entries, html is a finished document that can be loaded as is.
     */
    data class Template(
        val name: String,
        val emoji: String,
        val category: String,
        val html: String
    )

    val templates = listOf(
        Template("Calculator", "🧮", "Tools", buildPage(
            "Calculator",
            """<h1>Calculator</h1><div class="card"><div class="big" id="d">0</div>
<input id="e" placeholder="e.g. 12*8+3"><button onclick="calc()">Equals</button></div>""",
            """function calc(){try{document.getElementById('d').textContent=Function('return '+document.getElementById('e').value)()}catch(x){document.getElementById('d').textContent='Error'}}"""
        )),

        Template("To-Do List", "✅", "Productivity", buildPage(
            "To-Do",
            """<h1>My Tasks</h1><div class="card"><input id="t" placeholder="Add a task">
<button onclick="add()">Add Task</button><ul id="l" style="margin-top:14px;list-style:none"></ul></div>""",
            """let items=JSON.parse(localStorage.getItem('todo')||'[]');function render(){let l=document.getElementById('l');l.innerHTML='';items.forEach((it,i)=>{let li=document.createElement('li');li.style.cssText='padding:12px;border-bottom:1px solid #334155;display:flex;justify-content:space-between';li.innerHTML='<span>'+it+'</span>';let b=document.createElement('button');b.textContent='✕';b.style.cssText='width:auto;background:#dc2626;padding:4px 10px;margin:0';b.onclick=()=>{items.splice(i,1);save()};li.appendChild(b);l.appendChild(li)})}function add(){let v=document.getElementById('t').value.trim();if(v){items.push(v);document.getElementById('t').value='';save()}}function save(){localStorage.setItem('todo',JSON.stringify(items));render()}render();"""
        )),

        Template("BMI Calculator", "⚖️", "Health", buildPage(
            "BMI",
            """<h1>BMI Calculator</h1><div class="card"><input id="w" type="number" placeholder="Weight (kg)">
<input id="h" type="number" placeholder="Height (cm)"><button onclick="bmi()">Calculate</button>
<div class="big" id="r">—</div></div>""",
            """function bmi(){let w=+document.getElementById('w').value,h=+document.getElementById('h').value/100;if(w&&h){let v=(w/(h*h)).toFixed(1);let c=v<18.5?'Underweight':v<25?'Normal':v<30?'Overweight':'Obese';document.getElementById('r').innerHTML=v+'<div style=font-size:16px>'+c+'</div>'}}"""
        )),

        Template("Pomodoro Timer", "🍅", "Productivity", buildPage(
            "Pomodoro",
            """<h1>Pomodoro</h1><div class="card"><div class="big" id="t">25:00</div>
<button onclick="start()">Start</button><button onclick="reset()" style="background:#475569">Reset</button></div>""",
            """let s=1500,iv;function show(){let m=String(Math.floor(s/60)).padStart(2,'0'),x=String(s%60).padStart(2,'0');document.getElementById('t').textContent=m+':'+x}function start(){clearInterval(iv);iv=setInterval(()=>{if(s>0){s--;show()}else{clearInterval(iv);alert('Time up!')}},1000)}function reset(){clearInterval(iv);s=1500;show()}show();"""
        )),

        Template("Tip Calculator", "💵", "Tools", buildPage(
            "Tip",
            """<h1>Tip Calculator</h1><div class="card"><input id="b" type="number" placeholder="Bill amount">
<input id="p" type="number" placeholder="Tip %" value="15"><button onclick="tip()">Calculate</button>
<div class="big" id="o">—</div></div>""",
            """function tip(){let b=+document.getElementById('b').value,p=+document.getElementById('p').value;if(b){let t=b*p/100;document.getElementById('o').innerHTML='Tip: $'+t.toFixed(2)+'<div style=font-size:16px>Total: $'+(b+t).toFixed(2)+'</div>'}}"""
        )),

        Template("Quiz App", "❓", "Education", buildPage(
            "Quiz",
            """<h1>Quick Quiz</h1><div class="card" id="q"></div>""",
            """let qs=[{q:'Capital of France?',a:['Paris','Rome','Berlin'],c:0},{q:'2+2 x 2 = ?',a:['6','8','4'],c:0},{q:'Largest planet?',a:['Earth','Jupiter','Mars'],c:1}];let i=0,sc=0;function render(){let c=document.getElementById('q');if(i>=qs.length){c.innerHTML='<h1>Score: '+sc+'/'+qs.length+'</h1><button onclick=\"i=0;sc=0;render()\">Restart</button>';return}let x=qs[i];c.innerHTML='<p style=margin-bottom:12px>'+x.q+'</p>';x.a.forEach((o,j)=>{let b=document.createElement('button');b.textContent=o;b.onclick=()=>{if(j===x.c)sc++;i++;render()};c.appendChild(b)})}render();"""
        ))
    )

    /**
     * Puts title, body and script into the shell as they are, with no escaping, so callers pass
     * ready HTML and JavaScript. trim() drops the newline that follows the opening quotes, so the
     * result starts with the doctype. The stylesheet makes buttons and inputs full width and caps
     * .card at 480px. Setting maximum-scale=1 stops pinch zoom on mobile.
     */
    fun buildPage(title: String, body: String, script: String) = """
<!DOCTYPE html>
<html lang="en"><head>
<meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1,maximum-scale=1">
<title>$title</title>
<style>
*{box-sizing:border-box;margin:0;padding:0;font-family:system-ui,-apple-system,sans-serif}
body{background:#0f172a;color:#e2e8f0;min-height:100vh;padding:20px}
h1{font-size:22px;margin-bottom:16px;text-align:center}
button{background:#4f46e5;color:#fff;border:0;border-radius:12px;padding:14px;font-size:16px;width:100%;margin-top:8px}
button:active{opacity:.85}
input{width:100%;padding:14px;border-radius:12px;border:1px solid #334155;background:#1e293b;color:#fff;font-size:16px;margin:6px 0}
.card{background:#1e293b;border-radius:16px;padding:20px;margin:10px auto;max-width:480px}
.big{font-size:40px;text-align:center;font-weight:700;margin:12px 0}
</style></head>
<body>$body<script>$script</script></body></html>
""".trim()
}
