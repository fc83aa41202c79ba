-- 第一关：青石村
game.loadMap("map0_0.map", false, 1, false)
game.loadSound("level.mid")
game.createPlayer{x = 100, y = 320}
addEffects()

-- 骷髅兵：看见主角后追击、攻击，死亡掉落钻石
game.createActor{anifile = "A_Monster.xani", name = "骷髅兵", class = 1, subclass = 11, level = 1,
  x = 1400, y = 320, direction = "left",
  base_prop = {exprience = {80, 30}, base = {hp = {60, 10}, phydmg = {20, 2}, phydef = {2, 1}},
    attack = {attackrange = 50, walkrange = 200, freq = 20, hurtmode = 0, visual = {-250, -120, 250, 10}},
    v = {5, 48}},
  drop_item = {drop_prob = 100, data = {90}}}

game.createActor{anifile = "A_Npc.xani", name = "杂货商", class = 3, subclass = 0, x = 300, y = 320,
  base_prop = {data = {1, 2, 88}, start_dlg = {dialog = {{name = "杂货商", content = "客官，要买点什么吗？"}}}}}
game.createActor{anifile = "A_Npc.xani", name = "收购商", class = 3, subclass = 1, x = 420, y = 320}
game.createActor{anifile = "A_Npc.xani", name = "郎中", class = 3, subclass = 2, x = 540, y = 320}
game.createActor{anifile = "A_Npc.xani", name = "钱庄老板", class = 3, subclass = 5, x = 660, y = 320}

-- 开场对话只播一次，对话期间为剧情模式
if game.getStoryState() == 0 then
  game.setStoryState(1)
  game.setScriptMode(true)
  game.dialog{dialog = {
    {name = "村长", content = "村外出现了骷髅兵，请你把它打倒！"},
    {name = "忍者少女", content = "交给我吧。"}}}
end

-- 地图右端通往世界地图
TRANSFER = {{x = 2360, y = 300, dx = 0, dy = 0, map = -1}}

event = function(type, p1, p2)
  if type == 6 and game.getStoryState() == 1 then
    game.setStoryState(2)
    game.setScriptMode(false)
  elseif type == 12 then
    game.addMaps{1}
    game.save()
    game.sceneEffect{effect = 1}
    game.dialog{dialog = {{name = "忍者少女", content = "下雨了，去森林看看吧。"}}}
  end
end
