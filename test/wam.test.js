// Plays each job of WhackAMole on the real Spigot 1.8.8 server, started by start.sh in a temporary
// folder, with mineflayer bots as players.
const { test, before, after } = require('node:test')
const assert = require('node:assert')
const { once } = require('node:events')
const { spawn } = require('node:child_process')
const fs = require('node:fs')
const net = require('node:net')
const os = require('node:os')
const path = require('node:path')
const mineflayer = require('../stubs/node_modules/mineflayer')

const dir = fs.mkdtempSync(path.join(os.tmpdir(), 'wam-'))
const configFile = path.join(dir, 'plugins/WhackAMole/config.yml')
let server, port, alice, bob
let log = ''

const sleep = ms => new Promise(resolve => setTimeout(resolve, ms))
async function waitFor (check, ms = 30000) {
  for (const end = Date.now() + ms; Date.now() < end; await sleep(100)) if (check()) return
  throw new Error(`timed out waiting for ${check}`)
}

// Reads a dotted key from config.yml as Bukkit writes it: block style, two spaces a level.
function read (key) {
  const keys = []
  for (const line of fs.readFileSync(configFile, 'utf8').split('\n')) {
    const [, indent, name, value] = /^( *)'?([^':]+)'?: ?(.*)$/.exec(line) || []
    if (name === undefined) continue
    keys.length = indent.length / 2
    keys.push(name)
    if (keys.join('.') === key) return value.replace(/^'(.*)'$/, '$1')
  }
}
const edit = (from, to) => fs.writeFileSync(configFile, fs.readFileSync(configFile, 'utf8').replace(from, to))

async function start () {
  log = ''
  server = spawn(path.join(__dirname, '../start.sh'), { env: { ...process.env, SERVER_DIR: dir, PORT: port } })
  server.stdout.on('data', data => { log += data })
  server.stderr.on('data', data => { log += data })
  await waitFor(() => log.includes('Done ('), 180000)
}
async function stop () {
  server.stdin.write('stop\n')
  await once(server, 'exit')
}

async function join (username) {
  const bot = mineflayer.createBot({ username, port, version: '1.8.8', auth: 'offline', hideErrors: true })
  bot.chats = []
  bot.on('message', message => bot.chats.push(message.toString()))
  await once(bot, 'spawn')
  return bot
}
function command (bot, line) {
  bot.chats.length = 0
  bot.chat(line)
}
const heard = (bot, text) => waitFor(() => bot.chats.some(line => line.includes(text)))
async function open (bot, line) {
  const opened = once(bot, 'windowOpen')
  bot.chat(line)
  const [window] = await opened
  return window
}
const plain = text => text.replace(/§./g, '')

before(async () => {
  const probe = net.createServer().listen(0)
  await once(probe, 'listening')
  port = probe.address().port
  probe.close()
  await start()
})
after(() => {
  server.kill()
  fs.rmSync(dir, { recursive: true, force: true })
})

test('enable writes the default config, and later keeps what is on disk', async () => {
  assert.equal(fs.readFileSync(configFile, 'utf8'), fs.readFileSync(path.join(__dirname, '../src/main/resources/config.yml'), 'utf8'))
  await stop()
  // A slow mole stays where it is for the whole game, so that the bots hit it.
  edit('SpeedOfMole: 20', 'SpeedOfMole: 1000')
  await start()
  assert.equal(read('SpeedOfMole'), '1000')
  alice = await join('Alice')
})

test('/wam opens a grid of one mole and 53 dirt, one game a player', async () => {
  const window = await open(alice, '/wam')
  assert.equal(JSON.parse(window.title), '§6Whack A Mole')
  assert.equal(window.inventoryStart, 54)
  await waitFor(() => window.slots.slice(0, 54).every(Boolean))
  const names = window.slots.slice(0, 54).map(item => `${item.name} ${item.customName}`)
  assert.equal(names.filter(name => name === 'leather §aMole').length, 1)
  assert.equal(names.filter(name => name === 'dirt §7Dirt').length, 53)
  command(alice, '/wam')
  await heard(alice, 'You are already playing.')
})

test('a hit on the mole scores and is saved; dirt stays put', async () => {
  const window = alice.currentWindow
  const mole = window.slots.findIndex(item => item?.name === 'leather')
  const dirt = mole === 0 ? 1 : 0
  await alice.clickWindow(dirt, 0, 0)
  await waitFor(() => window.slots[dirt]?.name === 'dirt')
  await alice.clickWindow(mole, 0, 0)
  await heard(alice, 'Score: 1')
  assert.equal(read('Alice.Score'), '1')
})

test('the game ends after 200 ticks, banks a new best and keeps it', async () => {
  await waitFor(() => !alice.currentWindow)
  await heard(alice, 'You beat your high score!')
  await heard(alice, '[Server] Alice beat their Whack A Mole high score!')
  const saved = ['Alice.HighScore', 'Alice.LastScore', 'Alice.Score', 'LeaderBoard.1.Player', 'LeaderBoard.1.Score'].map(read)
  assert.deepEqual(saved, ['1', '1', '0', 'Alice', '1'])

  await open(alice, '/wam')
  await heard(alice, 'You did not beat your high score.')
  await sleep(500)
  assert.equal(read('Alice.HighScore'), '1')
  assert.equal(read('Alice.LastScore'), '0')
  assert.doesNotMatch(log, /Exception/)
})

test('/wam leaderboard shows five ranks that cannot be taken', async () => {
  const window = await open(alice, '/wam leaderboard')
  assert.equal(window.inventoryStart, 9)
  const ranks = [4, 0, 2, 6, 8].map(slot => plain(`${window.slots[slot].customName} ${window.slots[slot].customLore}`))
  assert.deepEqual(ranks, ['1: Alice Score: 1', '2: NoOne Score: 0', '3: NoOne Score: 0', '4: NoOne Score: 0', '5: NoOne Score: 0'])
  await alice.clickWindow(4, 0, 0)
  await waitFor(() => window.slots[4]?.name === 'skull')
})

test('/wam reload needs WAM.reload', async () => {
  bob = await join('Bob')
  edit("MenuName: '&6Whack A Mole'", "MenuName: '&2Reloaded'")
  edit('Score: 1\n    Player: Alice', 'Score: 7\n    Player: Alice')
  command(bob, '/wam reload')
  const board = await open(bob, '/wam leaderboard')
  assert.equal(plain(board.slots[4].customLore.join()), 'Score: 1')
  assert.deepEqual(bob.chats, [])

  server.stdin.write('op Alice\n')
  await waitFor(() => log.includes('Opped Alice'))
  command(alice, '/wam reload')
  await heard(alice, 'Config has been reloaded.')
  const window = await open(alice, '/wam')
  assert.equal(JSON.parse(window.title), '§2Reloaded')
})

test('two games at once keep their own moles, and a new rank 1 moves the board down', async () => {
  // Alice's game from the last test runs on; Bob's starts five seconds into it, with a mole that
  // moves every two seconds. Bob, rank 2 on the board, then beats Alice's rank 1.
  edit('SpeedOfMole: 1000', 'SpeedOfMole: 40')
  edit('Score: 7\n    Player: Alice', 'Score: 1\n    Player: Alice')
  edit("'2': NoOne", "'2':\n    Score: 1\n    Player: Bob")
  command(alice, '/wam reload')
  await heard(alice, 'Config has been reloaded.')
  await sleep(5000)
  const window = await open(bob, '/wam')
  for (const score of ['Score: 1', 'Score: 2']) {
    await waitFor(() => window.slots.slice(0, 54).every(Boolean))
    await bob.clickWindow(window.slots.findIndex(item => item?.name === 'leather'), 0, 0)
    await heard(bob, score)
    await sleep(200)
  }
  await heard(alice, 'You did not beat your high score.')
  let moves = 0
  window.on('updateSlot', () => moves++)
  await heard(bob, 'You beat your high score!')
  assert.ok(moves > 0, "Bob's mole stopped when Alice's game ended")
  const board = ['1.Player', '1.Score', '2.Player', '2.Score', '3'].map(rank => read(`LeaderBoard.${rank}`))
  assert.deepEqual(board, ['Bob', '2', 'Alice', '1', 'NoOne'])
})

test('disable logs its lines when the server stops', async () => {
  await stop()
  assert.match(log, /\[WhackAMole\] Disabling WhackAMole v1\.0\n.*Loading Config\n.*Config Loaded\n.*Whack A Mole Can Now Be Played/)
})
