// Stands in for the Minecraft 1.8.8 client, which can't be had here: a console player on mineflayer.
// Usage: node player.js NAME [HOST] [PORT]. It prints the chat and each window that opens; a typed
// line is sent as chat, `show` prints the open window again and `click N` clicks its slot N.
const mineflayer = require('mineflayer')
const readline = require('readline')
const [username, host = 'localhost', port = '25565'] = process.argv.slice(2)
const bot = mineflayer.createBot({ username, host, port: Number(port), version: '1.8.8', auth: 'offline' })

function show () {
  const window = bot.currentWindow
  if (!window) return console.log('No window is open.')
  console.log(`Window ${window.title}, ${window.inventoryStart} slots:`)
  for (const item of window.slots.slice(0, window.inventoryStart)) {
    if (item) console.log(`  ${item.slot}: ${item.name} ${item.customName} ${(item.customLore || []).join(' / ')}`)
  }
}

bot.on('message', message => console.log(message.toString()))
bot.on('windowOpen', () => setTimeout(show, 500))
bot.on('kicked', reason => console.log('Kicked:', reason))
bot.on('error', error => console.log(error.message))
bot.on('end', () => process.exit())
bot.once('spawn', () => readline.createInterface({ input: process.stdin }).on('line', line => {
  if (line === 'show') show()
  else if (/^click \d+$/.test(line)) bot.clickWindow(Number(line.slice(6)), 0, 0).catch(error => console.log(error.message))
  else bot.chat(line)
}))
