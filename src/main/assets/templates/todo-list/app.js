// Tasks are kept in localStorage so they survive a restart.
const KEY = 'todo-items';
let items = JSON.parse(localStorage.getItem(KEY) || '[]');

function save() {
  localStorage.setItem(KEY, JSON.stringify(items));
}

function render() {
  const list = document.getElementById('list');
  list.innerHTML = '';
  items.forEach((item, i) => {
    const li = document.createElement('li');
    li.className = item.done ? 'done' : '';
    const box = document.createElement('input');
    box.type = 'checkbox';
    box.checked = item.done;
    box.onchange = () => { item.done = box.checked; save(); render(); };
    const text = document.createElement('span');
    text.textContent = ' ' + item.text + ' ';
    const del = document.createElement('button');
    del.textContent = 'x';
    del.onclick = () => { items.splice(i, 1); save(); render(); };
    li.append(box, text, del);
    list.appendChild(li);
  });
}

document.getElementById('add').onsubmit = (e) => {
  e.preventDefault();
  const input = document.getElementById('task');
  items.push({ text: input.value.trim(), done: false });
  input.value = '';
  save();
  render();
};

render();
