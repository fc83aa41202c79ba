-- 幽暗森林
game.loadMap("map1_0.map", false, 1, false)
game.loadSound("level.mid")
game.createPlayer{x = 100, y = 320}
addEffects()

game.createActor{anifile = "A_Monster.xani", name = "骷髅兵", class = 1, subclass = 11, level = 2,
  x = 800, y = 320, direction = "left",
  base_prop = {exprience = {80, 30}, base = {hp = {60, 10}, phydmg = {20, 2}, phydef = {2, 1}},
    attack = {attackrange = 50, walkrange = 150, freq = 20, hurtmode = 0, visual = {-250, -120, 250, 10}},
    v = {5, 48}},
  drop_item = {drop_prob = 100, data = {1}}}

-- 传送师：送回青石村
game.createActor{anifile = "A_Npc.xani", name = "传送师", class = 3, subclass = 3, x = 250, y = 320,
  base_prop = {data = {200, 320, 0, 0, 8}}}

TRANSFER = {{x = 1160, y = 300, dx = 0, dy = 0, map = -1}}

event = function(type, p1, p2)
  if type == 12 then
    game.sceneEffect{effect = 3}
    game.tip{x = 20, y = 120, tip = "下雪了，找传送师回村吧。", color = 0x4CD3F5}
  end
end
